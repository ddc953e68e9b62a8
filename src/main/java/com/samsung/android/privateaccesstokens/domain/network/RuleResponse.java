package com.samsung.android.privateaccesstokens.domain.network;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class RuleResponse {

    @SerializedName("deployId")
    private Integer deployId;

    @SerializedName("deployVersion")
    private String deployVersion;

    @SerializedName("fileList")
    private List<FileInfo> fileList;

    /**
     * Only the first file entry is used. A null or empty list, a null first entry or an entry
     * without fileUrl gives null instead of a URL.
     */
    public final String getFileURL() {
        List<FileInfo> list = fileList;
        if (list == null || list.isEmpty()) {
            return null;
        }

        FileInfo fileinfo = list.get(0);
        if (fileinfo == null) {
            return null;
        }

        return fileinfo.getFileUrl();
    }


    public static final class FileInfo {
        @SerializedName("fileType")
        private String fileType;

        @SerializedName("fileUrl")
        private String fileUrl;

        public final String getFileType() {
            return fileType;
        }

        public final String getFileUrl() {
            return fileUrl;
        }

        public final void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public final void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }
    }
}
