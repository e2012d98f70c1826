/*
 * Stand-in for a model of the robot SDK's iFlytek results (the SDK can't be had): the part of the
 * result JSON that PlayScene reads; other fields are skipped.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Data {
    @JsonProperty("result")
    public List<Map<String, Object>> result;
}
