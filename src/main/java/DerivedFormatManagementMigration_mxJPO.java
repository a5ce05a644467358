/*
 * Migrates the stored derived format rules in one transaction. It reads every rule through the
 * parameterization handler and runs each through an if/else chain, so only the first matching
 * branch acts on a rule. A matching rule is queued for deletion and a rebuilt or fixed replacement
 * is queued for storage. Two default rules are always appended to the store list. The handler then
 * marks deletions and stores replacements, and deploys only if both succeed; the transaction
 * commits only when deployment returns 0 and is aborted otherwise or on any exception.
 */
import com.dassault_systemes.derivedoutput.derivedformatmanagement.DerivedFormatMgtUtils;
import com.dassault_systemes.derivedoutput.derivedformatmanagement.DerivedFormatRuleArguments;
import com.dassault_systemes.derivedoutput.derivedformatmanagement.parameterization.DerivedFormatManagementXPHandler;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.vplm.ParameterizationInfrastructure.IXPParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DerivedFormatManagementMigration_mxJPO {

    private static final Logger _log = LoggerFactory.getLogger(DerivedFormatManagementMigration_mxJPO.class);

    /**
     * The args array is never read. The migration catches every Exception itself, so a failed run
     * reaches the caller only through the log and an abort, not as an exception.
     */
    public void mxMain(Context context, String[] args) throws Exception {
        migrateDerivedFormatRules(context);
    }

    private void migrateDerivedFormatRules(Context context) {

        try {

            // When the caller already has a transaction open, no new one is started, and the
            // commit or abort below then ends that caller's transaction.
            if (!context.isTransactionActive()) {
                context.start(true);
            }

            _log.info("Migration of Derived Format Rules started ");

            // Each line is one rule in the pipe-delimited form that setArguments takes. Splitting
            // the first line gives field 0 SOLIDWORKS, 2 empty, 3 SLDDRW, 6 empty, 7 3DEXPERIENCE
            // and 10 authoringvisu, the same positions the loop rewrites with args[3], args[7] and
            // args[10]. String.split drops the trailing empty fields produced by the closing "||".
            String defaultRules = "SOLIDWORKS|onXCADSave||SLDDRW|UDL|false||3DEXPERIENCE|forcedactive|authoring|authoringvisu|Drawing||\n"
                    + "SOLIDWORKS|onXCADSave||SLDPRT|ExactGeometry|false||3DEXPERIENCE|forcedactive|authoring|linkable|Part||";

            DerivedFormatManagementXPHandler handler = new DerivedFormatManagementXPHandler(context);
            // An empty array skips the loop, and only the two default rules are stored.
            IXPParameter[] params = handler.getParameters();
            List<DerivedFormatRuleArguments> listToStore = new ArrayList<>();
            List<DerivedFormatRuleArguments> listToDelete = new ArrayList<>();

            if (params.length != 0) {
                for (IXPParameter param : params) {
                    // Every parameter is cast to DerivedFormatRuleArguments; any other type throws
                    // ClassCastException, which the catch block turns into an abort.
                    DerivedFormatRuleArguments argument = (DerivedFormatRuleArguments) param;

                    // Branch order decides the outcome. For example, a CATIAV5 STEP ondemand rule
                    // without ApplicationProtocol is taken by the second branch and gets the fixed
                    // STEP_AP242 stream. It never reaches the generic STEP branch, which would
                    // recompute that stream.
                    if (argument.getCategory().equalsIgnoreCase("SOLIDWORKS") && argument.getConverter().equalsIgnoreCase("3DEXPERIENCE")
                            && argument.getTarget().equalsIgnoreCase("ExactGeometry") && argument.getEvent().equalsIgnoreCase("ondemand")
                            && argument.getParameters().containsKey("PostProcessingBatch")) {
                        _log.debug("OOTB SOLIDWORKS SLDPRT to ExactGeometry found with PostProcessingBatch");
                        String newRule = "SOLIDWORKS|ondemand||SLDPRT|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||";
                        listToDelete.add(argument);
                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        // The fixed replacement keeps the ondemand event but sets defaultinactive
                        // and leaves field 6 empty, so the PostProcessingBatch parameter is not
                        // carried over.
                        ruleArgumentsToStore.setArguments(newRule.split("\\|"));
                        listToStore.add(ruleArgumentsToStore);
                    } else if (argument.getCategory().equalsIgnoreCase("CATIAV5") && argument.getConverter().equalsIgnoreCase("3DEXPERIENCE")
                            && argument.getTarget().equalsIgnoreCase("STEP") && argument.getEvent().equalsIgnoreCase("ondemand")
                            && !argument.getParameters().containsKey("ApplicationProtocol")) {
                        _log.debug("OOTB CATIAV5 CATPart to STEP found without ApplicationProtocol");
                        // Field 6 carries the conversion parameters as comma-separated key=value
                        // pairs, so the rebuilt rule gets ApplicationProtocol=AP242E1 along with
                        // the other three settings.
                        String newRule = "CATIAV5|ondemand||CATPart|STEP|false|ApplicationProtocol=AP242E1,3DAnnotations=none,UserDefinedAttributes=false,ValidationProperties=false|3DEXPERIENCE|defaultinactive|authoring|STEP_AP242|Part||";
                        listToDelete.add(argument);
                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        ruleArgumentsToStore.setArguments(newRule.split("\\|"));
                        listToStore.add(ruleArgumentsToStore);
                    } else if (argument.getCategory().equalsIgnoreCase("3DEXPERIENCE") && argument.getConverter().equalsIgnoreCase("3DEXPERIENCE")
                            && argument.getTarget().equalsIgnoreCase("STEP") && argument.getEvent().equalsIgnoreCase("ondemand")
                            && !argument.getParameters().containsKey("ApplicationProtocol")) {
                        _log.debug("OOTB 3DEXPERIENCE CATPart to STEP found without ApplicationProtocol");
                        String newRule = "3DEXPERIENCE|ondemand||CATPart|STEP|false|ApplicationProtocol=AP242E1,3DAnnotations=none,UserDefinedAttributes=false,ValidationProperties=false|3DEXPERIENCE|defaultinactive|authoring|STEP_AP242|Part||";
                        listToDelete.add(argument);
                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        ruleArgumentsToStore.setArguments(newRule.split("\\|"));
                        listToStore.add(ruleArgumentsToStore);
                    } else if (argument.getCategory().equalsIgnoreCase("CREO") && argument.getConverter().equalsIgnoreCase("3DEXPERIENCE")
                            && argument.getTarget().equalsIgnoreCase("ExactGeometry") && argument.getSource().equalsIgnoreCase("PRT")) {
                        _log.debug("OOTB CREO PRT to EXACTGEOMETRY found");
                        String[] args = argument.getArguments();
                        // Field 3 lists the source extensions, so the replacement applies to both
                        // PRT and XPR.
                        args[3] = "PRT,XPR";
                        listToDelete.add(argument);
                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        ruleArgumentsToStore.setArguments(args);
                        listToStore.add(ruleArgumentsToStore);
                    } else if (argument.getTarget().equalsIgnoreCase("STEP")) {
                        _log.debug("Non OOTB STEP found - re-compute OutputStreamId");
                        // Only the outputStreamId entry of the returned map is used. If that key
                        // is absent, Map.get returns null, and null is written into field 10.
                        Map<String, String> streamIds = DerivedFormatMgtUtils.computeStreamID(argument.getCategory(), argument.getSource(),
                                argument.getTarget(), argument.getInputStreamId(), "*", argument.getParameters());
                        String[] args = argument.getArguments();
                        args[10] = streamIds.get("outputStreamId"); // update output stream id for STEP rules
                        listToDelete.add(argument);

                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        ruleArgumentsToStore.setArguments(args);
                        listToStore.add(ruleArgumentsToStore);
                    } else if (UIUtil.isNullOrEmpty(argument.getSourceType())) {
                        /*
                         * Type is empty - re-create the rule from its string form
                         */
                        _log.debug("Type empty - compute Type and set blank partExtension & conversionUserUUID");
                        // The rule is rebuilt by re-parsing its toString form with setArguments.
                        // This depends on toString producing the same pipe-delimited layout that
                        // setArguments accepts.
                        String ruleString = argument.toString();
                        _log.trace(ruleString);
                        listToDelete.add(argument);
                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        ruleArgumentsToStore.setArguments(ruleString.split("\\|"));
                        listToStore.add(ruleArgumentsToStore);
                    } else if (argument.getConverter().equals("ELYSIUM") && argument.getTarget().equalsIgnoreCase("XVL")) {
                        _log.debug("XVL conversion for ELYSIUM converter found");

                        String[] args = argument.getArguments();
                        args[7] = "Elysium";
                        listToDelete.add(argument);
                        DerivedFormatRuleArguments ruleArgumentsToStore = new DerivedFormatRuleArguments();
                        ruleArgumentsToStore.setArguments(args);
                        listToStore.add(ruleArgumentsToStore);
                    }
                }
            }

            /*
             * Always add the default rules
             */
            String[] defaultRuleLines = defaultRules.split("\n");
            // The defaults are added on every run, whether or not the loop migrated anything.
            for (String defaultRule : defaultRuleLines) {
                DerivedFormatRuleArguments defaultRulesArguments = new DerivedFormatRuleArguments();
                defaultRulesArguments.setArguments(defaultRule.split("\\|"));
                listToStore.add(defaultRulesArguments);
            }
            /*
             * Mark replaced rules for deletion and store the new ones
             */
            int deleteCount = listToDelete.size();
            int storeCount = listToStore.size();
            // store runs even when setToBeDeleted reports failure, and both statuses are checked
            // together below.
            int deleteStatus = handler.setToBeDeleted(listToDelete.toArray(new IXPParameter[deleteCount]));
            int storeStatus = handler.store(listToStore.toArray(new IXPParameter[storeCount]));

            // Starting at -1 makes a failed delete or store fall into the abort path, because
            // deploy is then never called.
            int status = -1;
            if (deleteStatus == 0 && storeStatus == 0) {
                _log.debug("deploying the migrated rules ");
                status = handler.deploy();
            }

            if (status == 0) {
                // Each migrated rule adds one entry to each list, so storeCount minus deleteCount
                // equals the number of default rules. With three migrated rules, deleteCount 3 and
                // storeCount 5 log as 3 modified and 2 new.
                _log.info("[{}] Existing DORules Modified | [{}] New DORules Created", deleteCount, (storeCount - deleteCount));
                context.commit();
            } else {
                _log.warn("Deployment of DORules failed");
                context.abort();
            }
            _log.info("Migration of Derived Format Rules ended ");
        } catch (Exception ex) {
            _log.error("Error migrating DORules", ex);
            // The trace goes to standard error as well as to the logger.
            ex.printStackTrace();
            // A step that throws must not leave the transaction, its partial changes and locks open.
            if (context.isTransactionActive()) {
                context.abort();
            }
        }
    }
}
