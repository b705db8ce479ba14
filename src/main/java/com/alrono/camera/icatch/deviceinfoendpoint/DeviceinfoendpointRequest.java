package com.alrono.camera.icatch.deviceinfoendpoint;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Abstract Deviceinfoendpoint request.
 *
 * @param <T> the request type
 */
public abstract class DeviceinfoendpointRequest<T>
    extends AbstractGoogleJsonClientRequest<T> {

  /**
   * Constructor for Deviceinfoendpoint request.
   *
   * @param abstractGoogleClient the {@link Deviceinfoendpoint} client
   * @param httpMethod           the HTTP request method
   * @param restPath             the REST path (URI template)
   * @param content              the HTTP content or {@code null} for none
   * @param responseClass        the Java type of the response object
   */
  public DeviceinfoendpointRequest(Deviceinfoendpoint abstractGoogleClient, String httpMethod,
      String restPath, Object content, Class<T> responseClass) {
    // The only constructor takes a Deviceinfoendpoint, so the client stored by the superclass is
    // always of that type.
    super(abstractGoogleClient, httpMethod, restPath, content, responseClass);
  }

  /**
   * The cast holds because the constructor accepts nothing but a Deviceinfoendpoint.
   */
  @Override
  public final Deviceinfoendpoint getAbstractGoogleClient() {
    return (Deviceinfoendpoint) super.getAbstractGoogleClient();
  }

  /**
   * This and the overrides below only narrow the return type, so chained calls keep the
   * DeviceinfoendpointRequest type.
   */
  @Override
  public DeviceinfoendpointRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (DeviceinfoendpointRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public DeviceinfoendpointRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (DeviceinfoendpointRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public DeviceinfoendpointRequest<T> set(String parameterName, Object value) {
    return (DeviceinfoendpointRequest<T>) super.set(parameterName, value);
  }

  @Key
  private String alt;

  @Key
  private String fields;

  /** API key. */
  @Key
  private String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /** Available to use for quota purposes. */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private String userIp;

  public String getAlt() {
    return alt;
  }

  /**
   * Setters return this, so parameters can be chained onto one request.
   */
  public DeviceinfoendpointRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  public String getFields() {
    return fields;
  }

  public DeviceinfoendpointRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  public String getKey() {
    return key;
  }

  /** API key. */
  public DeviceinfoendpointRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  public String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public DeviceinfoendpointRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /**
   * The Boolean is boxed, so null (not set, parameter omitted) stays distinct from an explicit
   * false.
   */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public DeviceinfoendpointRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  public String getQuotaUser() {
    return quotaUser;
  }

  /** Available to use for quota purposes. */
  public DeviceinfoendpointRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  public String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public DeviceinfoendpointRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

}
