package com.dassault_systemes.derivedoutput.derivedformatmanagement;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's derived format helpers: only the stream id computation. */
public class DerivedFormatMgtUtils {

    /**
     * The output stream id is the target, followed by "_" and the ApplicationProtocol parameter
     * without its edition suffix when that is set: STEP with AP242E1 gives STEP_AP242.
     */
    public static Map<String, String> computeStreamID(String category, String source, String target, String inputStreamId,
            String extra, Map<String, String> parameters) {
        String outputStreamId = target;
        String protocol = parameters.get("ApplicationProtocol");
        if (protocol != null && !protocol.isEmpty()) {
            outputStreamId += "_" + protocol.replaceFirst("E\\d+$", "");
        }
        Map<String, String> streamIds = new HashMap<>();
        streamIds.put("outputStreamId", outputStreamId);
        return streamIds;
    }
}
