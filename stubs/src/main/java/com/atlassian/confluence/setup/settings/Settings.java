// Stand-in for the wiki host's global settings: the values that set-up and import read and write.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;
    private String defaultTimezoneId;
    private String defaultUsersGroup = "confluence-users";
    private boolean allowRemoteApi;
    private boolean allowRemoteApiAnonymous;
    private boolean gzippingResponse = true;
    private boolean denyPublicSignup;
    private boolean backupDaily = true;
    private long attachmentMaxSize;

    public Settings() {
    }

    public Settings(Settings other) {
        baseUrl = other.baseUrl;
        defaultTimezoneId = other.defaultTimezoneId;
        defaultUsersGroup = other.defaultUsersGroup;
        allowRemoteApi = other.allowRemoteApi;
        allowRemoteApiAnonymous = other.allowRemoteApiAnonymous;
        gzippingResponse = other.gzippingResponse;
        denyPublicSignup = other.denyPublicSignup;
        backupDaily = other.backupDaily;
        attachmentMaxSize = other.attachmentMaxSize;
    }

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getDefaultTimezoneId() { return defaultTimezoneId; }
    public void setDefaultTimezoneId(String defaultTimezoneId) { this.defaultTimezoneId = defaultTimezoneId; }
    public String getDefaultUsersGroup() { return defaultUsersGroup; }
    public void setDefaultUsersGroup(String defaultUsersGroup) { this.defaultUsersGroup = defaultUsersGroup; }
    public boolean isAllowRemoteApi() { return allowRemoteApi; }
    public void setAllowRemoteApi(boolean allowRemoteApi) { this.allowRemoteApi = allowRemoteApi; }
    public boolean isAllowRemoteApiAnonymous() { return allowRemoteApiAnonymous; }
    public void setAllowRemoteApiAnonymous(boolean allowRemoteApiAnonymous) { this.allowRemoteApiAnonymous = allowRemoteApiAnonymous; }
    public boolean isGzippingResponse() { return gzippingResponse; }
    public void setGzippingResponse(boolean gzippingResponse) { this.gzippingResponse = gzippingResponse; }
    public boolean isDenyPublicSignup() { return denyPublicSignup; }
    public void setDenyPublicSignup(boolean denyPublicSignup) { this.denyPublicSignup = denyPublicSignup; }
    public boolean isBackupDaily() { return backupDaily; }
    public void setBackupDaily(boolean backupDaily) { this.backupDaily = backupDaily; }
    public long getAttachmentMaxSize() { return attachmentMaxSize; }
    public void setAttachmentMaxSize(long attachmentMaxSize) { this.attachmentMaxSize = attachmentMaxSize; }

    @Override
    public String toString() {
        return "Settings(baseUrl=" + baseUrl + ", defaultTimezoneId=" + defaultTimezoneId + ", defaultUsersGroup=" + defaultUsersGroup
                + ", allowRemoteApi=" + allowRemoteApi + ", allowRemoteApiAnonymous=" + allowRemoteApiAnonymous
                + ", gzippingResponse=" + gzippingResponse + ", denyPublicSignup=" + denyPublicSignup
                + ", backupDaily=" + backupDaily + ", attachmentMaxSize=" + attachmentMaxSize + ")";
    }
}
