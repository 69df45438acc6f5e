/*
 * Implements RadarAPI on a Spring RestTemplate. The constructor fixes the root URL, swaps the
 * template's converters for form and Gson, and installs the request factory. Each call then
 * appends its path to that root, runs exchange and hands back the response body.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.logger.LogData;
import com.alvafen.radar.RadarData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class RadarAPI_ implements RadarAPI {

  private RestTemplate restTemplate = new RestTemplate();
  private String rootUrl;

  public RadarAPI_(Context context) {
    // Read once at construction, so setting the system property later has no effect on this
    // instance. Without the property, the default matches the annotation's root.
    rootUrl = System.getProperty("alvafen.radar.url", "https://radar.lighting.example");
    // Clears Spring's default converters so only the form and Gson converters, in that order, are
    // consulted.
    restTemplate.getMessageConverters().clear();
    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    restTemplate.setRequestFactory(AviOnRequestFactory_.getInstance_(context));
  }

  @Override
  public RestTemplate getRestTemplate() {
    return restTemplate;
  }

  @Override
  public TrackEventResponse listTrackedEvents() {
    String url = rootUrl.concat("/track");
    ResponseEntity<TrackEventResponse> response = restTemplate
        .exchange(url, HttpMethod.GET, null, TrackEventResponse.class);
    // Gives null when the response has no body.
    TrackEventResponse result = response.getBody();
    return result;
  }

  @Override
  public CreateTrackEventResponse trackEvent(String UUID, List<RadarData> data) {
    // Request entity
    HttpEntity<Object> requestEntity = new HttpEntity<Object>(data);
    // Path variables
    Map<String, String> uriVariables = new HashMap<String, String>();
    // Fills the {UUID} placeholder, and RestTemplate URI-encodes the value when it expands the
    // template.
    uriVariables.put("UUID", UUID);
    String url = rootUrl.concat("/track?uuid={UUID}");
    ResponseEntity<CreateTrackEventResponse> response = restTemplate
        .exchange(url, HttpMethod.POST, requestEntity, CreateTrackEventResponse.class, uriVariables);
    CreateTrackEventResponse result = response.getBody();
    return result;
  }

  @Override
  public void sendLog(String UUID, List<LogData> data) {
    // Request entity
    HttpEntity<Object> requestEntity = new HttpEntity<Object>(data);
    // Path variables
    Map<String, String> uriVariables = new HashMap<String, String>();
    uriVariables.put("UUID", UUID);
    String url = rootUrl.concat("/logs?uuid={UUID}");
    // With a null response type the body is not converted, so nothing is returned to the caller.
    restTemplate.exchange(url, HttpMethod.POST, requestEntity, (Class<Object>) null, uriVariables);

  }
}
