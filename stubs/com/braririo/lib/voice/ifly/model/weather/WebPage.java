/*
 * Stand-in for a model of the robot SDK's iFlytek results (the SDK can't be had): the part of the
 * result JSON that WeatherScene reads; other fields are skipped.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebPage {
    @JsonProperty("header")
    public String header;
    @JsonProperty("url")
    public String url;
}
