/*
 * Value types shared by the access service: an immutable pair of access and refresh tokens, an
 * immutable partner account record, and enums for partner account status, stale session status,
 * access point security, session type and Wi-Fi hotspot state. The classes only hold values and
 * expose getters. A partner account's status is changed by building a new instance from an old
 * one, not by mutating the existing one.
 */
package com.solvanor.android.access.service;

import com.solvanor.SkyLib;

public class SwTypes {

    /**
     * Both tokens are fixed at construction and there are no setters, so a new pair must be built
     * whenever either token changes. Neither argument is checked, so either getter may return
     * null.
     */
    public static class TokenPair {

        private final String mAccessToken;

        private final String mRefreshToken;

        public TokenPair(String accessToken, String refreshToken) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }
    }

    /**
     * All fields are final and both constructors are package-private, so only code in this package
     * can create or re-status an account.
     */
    public static class PartnerAccount {

        private final PartnerAccountStatus mStatus;

        private final SkyLib.AUTH_RESULT mMappingCode;

        private final String mSkypename;

        private final String mPartnerUsername;

        PartnerAccount(PartnerAccountStatus status, SkyLib.AUTH_RESULT code, String skypename, String partnerUsername) {
            mStatus = status;
            mMappingCode = code;
            mSkypename = skypename;
            mPartnerUsername = partnerUsername;
        }

        /**
         * Keeps the mapping code and both user names of the given account and replaces only its
         * status. A null account throws NullPointerException as soon as its getters are called.
         */
        PartnerAccount(PartnerAccountStatus newStatus, PartnerAccount account) {
            this(newStatus, account.getMappingCode(), account.getSkypename(), account.getPartnerUsername());
        }

        public PartnerAccountStatus getStatus() {
            return mStatus;
        }

        public SkyLib.AUTH_RESULT getMappingCode() {
            return mMappingCode;
        }

        public String getSkypename() {
            return mSkypename;
        }

        public String getPartnerUsername() {
            return mPartnerUsername;
        }
    }

    /**
     * Status of the partner account
     */
    public static enum PartnerAccountStatus {

        /*
         * No tokens available, user is signed out
         */
        NO_TOKENS_SIGNED_OUT,

        /*
         * Login to skype started
         */
        SKYPE_LOGIN_STARTED,

        /*
         * Login succeeded, no Skype account is linked
         */
        AUTHENTICATED_WITH_NO_SKYPE_ACCOUNT,

        /*
         * Linking of the Skype account started
         */
        SKYPE_ACCOUNT_LINK_STARTED,

        /*
         * Login to Skype failed due to connection error
         */
        ERROR_CONNECTION,

        /*
         * Login to Skype failed
         */
        ERROR_LOGIN,

        /*
         * Login to Skype failed due to underage
         */
        ERROR_UNDERAGE,

        /*
         * Another mapping already exists for the Partner account
         */
        ERROR_ANOTHER_MAPPING_EXISTS,

        /*
         * Login Failed due to Authentication error
         */
        ERROR_SKYPE_AUTH
    }

    /**
     * Status of missing approval
     */
    public static enum StaleSessionStatus {
        /**
         * Either there isn't stale session or we received approval and we can
         * get access
         */
        NONE,
        /**
         * We were not able to get approval and it is not worth retrying
         */
        LOST,
        /**
         * Approval may be requested some time later
         */
        RECOVERABLE,
        /**
         * User decided to end hotspot session permanently
         */
        ENDED,
    }

    /**
     * Security class of a Wi-Fi network as worked out by NetworkInfoUtil.getSecurity. NONE is that
     * method's fallback when no EAP, PSK or WEP setting is found, while a null result there means
     * the network could not be looked up at all.
     */
    public static enum AccessPointSecurity {
        WEP, PSK, EAP, NONE
    }

    public static enum SessionType {
        Unknown, SkypeWiFi, Operator
    }

    /**
     * The prefix casing differs between constants, SKSkypeWiFi against SKSkypeWifi, so name-based
     * lookups such as valueOf must use each spelling exactly as written.
     */
    public static enum SkypeWiFiState {
        SKSkypeWiFiStateUnknown,
        /*
         * User has no wifi connection
         */
        SKSkypeWiFiStateNoWiFi,
        /*
         * Broken connection, need to do a reconnect
         */
        SKSkypeWiFiStateBrokenInternet,
        /*
         * Detecting SkypeWiFi connection
         */
        SKSkypeWiFiStateDetecting,
        /*
         * Network not supported
         */
        SKSkypeWiFiStateNotSupported,
        /*
         * Open network, no need to do anything to get internet
         */
        SKSkypeWiFiStateOpen,
        /*
         * Supported hotspot, ready to do actual connection
         */
        SKSkypeWiFiStateReadyToConnect,
        /*
         * Connecting to the hotspot
         */
        SKSkypeWiFiStateConnecting,
        /*
         * Connected to the hotspot
         */
        SKSkypeWiFiStateConnected,
        /*
         * Disconnecting from the hotspot
         */
        SKSkypeWiFiStateDisconnecting,
        /*
         * Has no credit left to pay for more data
         */
        SKSkypeWiFiStateNoCredit,
        SKSkypeWifiLoginFailure, // login failed for rejected login or other unexpected conditions.

        /*
         * Indicates the session has expired.
         */
        SKSkypeWifiStateSessionExpired,

        /*
         * The WISPr login was rejected.
         */
        SKSkypeWifiStateWisrpLoginRejected,
    }

}
