package com.alrono.camera.icatch.deviceinfoendpoint.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for DeviceInfo.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the deviceinfoendpoint.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class DeviceInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer client;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String config;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String deviceInformation;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String deviceRegistrationID;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String deviceVendor;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String osVersion;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String targetVendor;

  /**
   * The value may be {@code null}.
   */
  @Key
  @JsonString
  private Long timestamp;

  /**
   * @return value or {@code null} for none
   */
  public Integer getClient() {
    // All fields are boxed or strings, so null means "absent from the JSON". A client of 0 is a
    // real value, not unset.
    return client;
  }

  /**
   * @param client client or {@code null} for none
   */
  public DeviceInfo setClient(Integer client) {
    // Setters return this so a DeviceInfo can be built in one chained expression. Null clears the
    // field, and it is then left out when serialized.
    this.client = client;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getConfig() {
    return config;
  }

  /**
   * @param config config or {@code null} for none
   */
  public DeviceInfo setConfig(String config) {
    this.config = config;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceInformation() {
    return deviceInformation;
  }

  /**
   * @param deviceInformation deviceInformation or {@code null} for none
   */
  public DeviceInfo setDeviceInformation(String deviceInformation) {
    this.deviceInformation = deviceInformation;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceRegistrationID() {
    return deviceRegistrationID;
  }

  /**
   * @param deviceRegistrationID deviceRegistrationID or {@code null} for none
   */
  public DeviceInfo setDeviceRegistrationID(String deviceRegistrationID) {
    this.deviceRegistrationID = deviceRegistrationID;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceVendor() {
    return deviceVendor;
  }

  /**
   * @param deviceVendor deviceVendor or {@code null} for none
   */
  public DeviceInfo setDeviceVendor(String deviceVendor) {
    this.deviceVendor = deviceVendor;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getOsVersion() {
    return osVersion;
  }

  /**
   * @param osVersion osVersion or {@code null} for none
   */
  public DeviceInfo setOsVersion(String osVersion) {
    this.osVersion = osVersion;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTargetVendor() {
    return targetVendor;
  }

  /**
   * @param targetVendor targetVendor or {@code null} for none
   */
  public DeviceInfo setTargetVendor(String targetVendor) {
    this.targetVendor = targetVendor;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getTimestamp() {
    // timestamp carries @JsonString, so on the wire it is a JSON string such as "42", not the
    // number 42. The getter still returns a Long.
    return timestamp;
  }

  /**
   * @param timestamp timestamp or {@code null} for none
   */
  public DeviceInfo setTimestamp(Long timestamp) {
    // The value is written out as a quoted decimal string because of @JsonString. Null leaves the
    // field out.
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public DeviceInfo set(String fieldName, Object value) {
    return (DeviceInfo) super.set(fieldName, value);
  }

  /**
   * The cast holds because super.clone() returns an object of the runtime class, DeviceInfo.
   */
  @Override
  public DeviceInfo clone() {
    return (DeviceInfo) super.clone();
  }

}
