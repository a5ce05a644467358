package com.dassault_systemes.derivedoutput.derivedformatmanagement;

import com.matrixone.vplm.ParameterizationInfrastructure.IXPParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's derived format rule: its 14 positional fields, as in the pipe form
 * "category|event||source|target|..|parameters|converter|..|inputStreamId|outputStreamId|type||".
 */
public class DerivedFormatRuleArguments implements IXPParameter {

    private static final int FIELDS = 14;

    private String[] arguments = new String[FIELDS];

    public DerivedFormatRuleArguments() {
        Arrays.fill(arguments, "");
    }

    /** Takes the fields in order; a shorter array, as String.split leaves it, is padded with "". */
    public void setArguments(String[] args) {
        for (int i = 0; i < FIELDS; i++) {
            arguments[i] = i < args.length && args[i] != null ? args[i] : "";
        }
    }

    /** A copy: the caller may edit it without changing this rule. */
    public String[] getArguments() {
        return arguments.clone();
    }

    public String getCategory() {
        return arguments[0];
    }

    public String getEvent() {
        return arguments[1];
    }

    public String getSource() {
        return arguments[3];
    }

    public String getTarget() {
        return arguments[4];
    }

    /** Field 6, "key=value,key=value", as a map. */
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : arguments[6].split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                parameters.put(keyValue[0], keyValue[1]);
            }
        }
        return parameters;
    }

    public String getConverter() {
        return arguments[7];
    }

    public String getInputStreamId() {
        return arguments[9];
    }

    public String getSourceType() {
        return arguments[11];
    }

    @Override
    public String toString() {
        return String.join("|", arguments);
    }
}
