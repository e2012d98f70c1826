/*
 * Stand-in for the robot SDK's BnfData (the robot and its SDK can't be had): builds the BNF grammar the
 * local recognizer takes, one slot of alternatives per name:
 *   #BNF+IAT 1.0 UTF-8;
 *   !grammar cmd;
 *   !slot <cmd>;
 *   !start <cmdstart>;
 *   <cmdstart>:<cmd>;
 *   <cmd>:開燈!id(1)|關燈!id(1);
 */
package com.braririo.service.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BnfData {

    public String body = "";

    private final String grammarName;
    private final Map<String, List<String>> slots = new LinkedHashMap<>();

    public BnfData(String grammarName) {
        this.grammarName = grammarName;
    }

    public void addSlot(String slot, boolean isStart, int id, String word) {
        List<String> words = slots.get(slot);
        if (words == null) {
            words = new ArrayList<>();
            slots.put(slot, words);
        }
        words.add(word.replaceAll("[|;!<>()]", " ").trim() + "!id(" + id + ")");
    }

    public void updateBody() {
        StringBuilder sb = new StringBuilder("#BNF+IAT 1.0 UTF-8;\n!grammar ").append(grammarName).append(";\n");
        for (String slot : slots.keySet()) {
            sb.append("!slot <").append(slot).append(">;\n");
        }
        sb.append("!start <").append(grammarName).append("start>;\n<").append(grammarName).append("start>:");
        sb.append(String.join("|", wrap(slots.keySet()))).append(";\n");
        for (Map.Entry<String, List<String>> e : slots.entrySet()) {
            sb.append('<').append(e.getKey()).append(">:").append(String.join("|", e.getValue())).append(";\n");
        }
        body = sb.toString();
    }

    private static List<String> wrap(Iterable<String> names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add("<" + name + ">");
        }
        return list;
    }
}
