/*
 * Declares the tracking service's HTTP contract. It lists tracked events with GET, and posts
 * batches of RadarData or LogData tagged by a uuid query parameter. Requests use form and Gson
 * conversion over AviOnRequestFactory.
 */
package com.alvafen.rest;

import com.alvafen.app.logger.LogData;
import com.alvafen.radar.RadarData;

import java.util.List;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Rest(
    rootUrl = "https://radar.lighting.example",
    converters = { FormHttpMessageConverter.class, GsonHttpMessageConverter.class },
    requestFactory = AviOnRequestFactory.class
)
public interface RadarAPI {

  @Get("/track")
  TrackEventResponse listTrackedEvents();

  @Post("/track?uuid={UUID}")
  CreateTrackEventResponse trackEvent(@Path String UUID, @Body List<RadarData> data);

  @Post("/logs?uuid={UUID}")
  void sendLog(@Path String UUID, @Body List<LogData> data);

  // Exposes the underlying template so callers can adjust it.
  RestTemplate getRestTemplate();
}
