package com.alrono.camera.icatch.deviceinfoendpoint;

import com.alrono.camera.icatch.deviceinfoendpoint.model.DeviceInfo;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Service definition for Deviceinfoendpoint: the Cloud Endpoints client of the device-info records.
 */
public class Deviceinfoendpoint extends AbstractGoogleJsonClient {

  /** Root URL used unless the builder is pointed elsewhere (see CloudEndpointUtils). */
  public static final String DEFAULT_ROOT_URL = "http://localhost:8080/";

  /** Service path of the endpoint, below the root URL. */
  public static final String DEFAULT_SERVICE_PATH = "deviceinfoendpoint/v1/";

  Deviceinfoendpoint(Builder builder) {
    super(builder);
  }

  /** Looks up the record with the given id (GET deviceinfo/{id}). */
  public GetDeviceInfo getDeviceInfo(String id) throws IOException {
    GetDeviceInfo result = new GetDeviceInfo(id);
    initialize(result);
    return result;
  }

  /** Stores the given record (POST deviceinfo); the response is the stored record. */
  public InsertDeviceInfo insertDeviceInfo(DeviceInfo content) throws IOException {
    InsertDeviceInfo result = new InsertDeviceInfo(content);
    initialize(result);
    return result;
  }

  public class GetDeviceInfo extends DeviceinfoendpointRequest<DeviceInfo> {

    /** Filled into the {id} of the REST path. */
    @Key
    private String id;

    protected GetDeviceInfo(String id) {
      super(Deviceinfoendpoint.this, "GET", "deviceinfo/{id}", null, DeviceInfo.class);
      this.id = id;
    }
  }

  public class InsertDeviceInfo extends DeviceinfoendpointRequest<DeviceInfo> {

    protected InsertDeviceInfo(DeviceInfo content) {
      super(Deviceinfoendpoint.this, "POST", "deviceinfo", content, DeviceInfo.class);
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH,
          httpRequestInitializer, false);
    }

    @Override
    public Deviceinfoendpoint build() {
      return new Deviceinfoendpoint(this);
    }
  }
}
