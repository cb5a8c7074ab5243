/*
 * Mutable holder for a flat set of profile attributes, each with a plain getter and setter and no
 * logic besides storage. Every String field starts non-null, most of them as an empty string, and
 * both enum fields start at UNKNOWN.
 */
package net.vallara.autopilot;

public class UserProfile {
    /**
     * This starts true, so a new profile counts as enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private boolean debug = false;
    private String appId = "";
    private String appVersion = "";

    private String language = "";           // 语言
    private String osVersion = "";
    private String carrier = "";            // 运营商
    private String country = "";            // 国家
    private String deviceId = "";           // 设备 ID

    /**
     * These are the non-empty string defaults: userSegment starts as "unknown" and mediaSource as
     * "Others".
     */
    private String userSegment = "unknown";
    private Gender gender = Gender.UNKNOWN; // 性别
    private AcquisitionType acquisitionType = AcquisitionType.UNKNOWN; // 用户来源(自然用户,非自然用户)
    private String mediaSource = "Others";
    private String campaign = "";           // Campaign
    /**
     * The field keeps the is prefix, so it is read through isDefault and written through
     * setDefault.
     */
    private boolean isDefault = false;
    private boolean search = false;
    private String campaignId = "";
    private String adId = "";
    private String adset = "";
    private String adsetId = "";
    private String adsetSalePoint = "";
    private String agency = "";
    private String downloadChannel = "";
    private String uaAge = "";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Setters store the value without checks, so passing null replaces the non-null default and
     * the getter then returns null.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCountry() {
        return country;
    }

    /**
     * No normalisation is applied, so country and language come back exactly as they were set,
     * case included.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Any string is accepted as deviceId; nothing here keeps it unique or non-empty.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    /**
     * Setting mediaSource to an empty string drops the "Others" default, and only another set call
     * brings it back.
     */
    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Only this flag changes; setDefault does not reset any other field to its initial value.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * The campaign and adset ids are kept as strings and never parsed into numbers.
     */
    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdset() {
        return adset;
    }

    public void setAdset(String adset) {
        this.adset = adset;
    }

    public String getAdsetId() {
        return adsetId;
    }

    public void setAdsetId(String adsetId) {
        this.adsetId = adsetId;
    }

    public String getAdsetSalePoint() {
        return adsetSalePoint;
    }

    public void setAdsetSalePoint(String adsetSalePoint) {
        this.adsetSalePoint = adsetSalePoint;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getDownloadChannel() {
        return downloadChannel;
    }

    public void setDownloadChannel(String downloadChannel) {
        this.downloadChannel = downloadChannel;
    }

    public String getUaAge() {
        return uaAge;
    }

    public void setUaAge(String uaAge) {
        this.uaAge = uaAge;
    }

    public String getUserSegment() {
        return userSegment;
    }

    /**
     * userSegment is free text, and the class gives no special meaning to "unknown" or any other
     * value.
     */
    public void setUserSegment(String userSegment) {
        this.userSegment = userSegment;
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * A null gender is accepted and replaces UNKNOWN, so getGender can return null after such a
     * call.
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public AcquisitionType getAcquisitionType() {
        return acquisitionType;
    }

    public void setAcquisitionType(AcquisitionType acquisitionType) {
        this.acquisitionType = acquisitionType;
    }

    /**
     * UNKNOWN is listed first, so its ordinal is 0.
     */
    public enum Gender {
        UNKNOWN, MALE, FEMALE;
    }

    /**
     * UNKNOWN is the initial value of acquisitionType, and ORGANIC and NON_ORGANIC are the two set
     * values.
     */
    public enum AcquisitionType {
        UNKNOWN, ORGANIC, NON_ORGANIC;
    }
}
