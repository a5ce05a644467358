package com.dassault_systemes.derivedoutput.derivedformatmanagement.parameterization;

import com.dassault_systemes.derivedoutput.derivedformatmanagement.DerivedFormatRuleArguments;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.vplm.ParameterizationInfrastructure.IXPParameter;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Stand-in for the platform's derived format rule handler: reads the rules held by the context,
 * marks rules for removal, queues new ones, and deploys both into the context's rules, inside
 * whatever transaction the context has open.
 */
public class DerivedFormatManagementXPHandler {

    private final Context context;
    private final List<String> toDelete = new ArrayList<>();
    private final List<String> toStore = new ArrayList<>();

    public DerivedFormatManagementXPHandler(Context context) {
        this.context = context;
    }

    public IXPParameter[] getParameters() {
        List<String> rules = context.getRules();
        IXPParameter[] parameters = new IXPParameter[rules.size()];
        for (int i = 0; i < parameters.length; i++) {
            DerivedFormatRuleArguments rule = new DerivedFormatRuleArguments();
            rule.setArguments(rules.get(i).split("\\|"));
            parameters[i] = rule;
        }
        return parameters;
    }

    /** Marks the rules for removal; non-zero, and nothing marked, when one of them is not stored. */
    public int setToBeDeleted(IXPParameter[] parameters) {
        List<String> stored = storedRules();
        for (IXPParameter parameter : parameters) {
            if (!stored.remove(parameter.toString())) {
                return 1;
            }
        }
        for (IXPParameter parameter : parameters) {
            toDelete.add(parameter.toString());
        }
        return 0;
    }

    /** Queues the rules, an empty type filled from the source; non-zero, nothing queued, when a type can't be told. */
    public int store(IXPParameter[] parameters) {
        List<String> rules = new ArrayList<>();
        for (IXPParameter parameter : parameters) {
            String[] args = ((DerivedFormatRuleArguments) parameter).getArguments();
            if (UIUtil.isNullOrEmpty(args[11])) {
                args[11] = typeOf(args[3]);
                if (args[11] == null) {
                    return 1;
                }
            }
            rules.add(String.join("|", args));
        }
        toStore.addAll(rules);
        return 0;
    }

    /** Applies the marked removals and the queued rules to the context's rules. */
    public int deploy() {
        List<String> rules = storedRules();
        for (String rule : toDelete) {
            rules.remove(rule);
        }
        rules.addAll(toStore);
        toDelete.clear();
        toStore.clear();
        context.getRules().clear();
        context.getRules().addAll(rules);
        return 0;
    }

    /** The context's rules in the 14-field form that toString gives. */
    private List<String> storedRules() {
        List<String> rules = new ArrayList<>();
        for (IXPParameter parameter : getParameters()) {
            rules.add(parameter.toString());
        }
        return rules;
    }

    private static String typeOf(String source) {
        String upper = source.toUpperCase();
        if (upper.endsWith("DRW") || upper.endsWith("DRAWING")) {
            return "Drawing";
        }
        if (upper.endsWith("PRT") || upper.endsWith("PART")) {
            return "Part";
        }
        return null;
    }
}
