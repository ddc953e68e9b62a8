/*
 * Gson-mapped request body made of a fixed deployFileType and a DeviceInfo block with country
 * code, model name, oneUiVersion and OS version. A new request starts with an empty DeviceInfo
 * whose fields stay null until they are set.
 */
package com.samsung.android.privateaccesstokens.domain.network;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class RuleRequest {

    /**
     * The field is final with no setter, so every request built in code carries "SYNC".
     */
    @SerializedName("deployFileType")
    private final String deployFileType;

    @SerializedName("deviceInfo")
    private DeviceInfo deviceInfo;

    public RuleRequest() {
        deployFileType = "SYNC";
        deviceInfo = new DeviceInfo();
    }

    public final String getDeployFileType() {
        return deployFileType;
    }

    public final DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        // Rejects null, so a request built in code always has a DeviceInfo object.
        Intrinsics.checkNotNullParameter(deviceInfo, "<set-?>");
        this.deviceInfo = deviceInfo;
    }

    public static final class DeviceInfo {
        @SerializedName("countryCode")
        private String countryCode;

        @SerializedName("modelName")
        private String modelName;

        /**
         * Integer rather than int lets an unset version stay null instead of becoming 0.
         */
        @SerializedName("oneUiVersion")
        private Integer oneUiVersion;

        @SerializedName("osVersion")
        private Integer osVersion;

        public final String getCountryCode() {
            return countryCode;
        }

        public final String getModelName() {
            return modelName;
        }

        public final Integer getOneUiVersion() {
            return oneUiVersion;
        }

        public final Integer getOsVersion() {
            return osVersion;
        }

        public final void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public final void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public final void setOneUiVersion(Integer oneUiVersion) {
            this.oneUiVersion = oneUiVersion;
        }

        public final void setOsVersion(Integer osVersion) {
            this.osVersion = osVersion;
        }
    }
}
