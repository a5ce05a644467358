/*
 * Runs the derived format rule migration against an in-memory Context and compares the rules left
 * stored afterwards with the expected list. The tests cover four cases: matched rules are
 * rewritten, unmatched ones are kept, and the SOLIDWORKS defaults are added. A failed store or a
 * failing commit leaves every stored rule unchanged, and a transaction the caller already opened
 * is committed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class DerivedFormatManagementMigrationTest {

    private static final String AP242 = "|STEP|false|ApplicationProtocol=AP242E1,3DAnnotations=none,UserDefinedAttributes=false,"
            + "ValidationProperties=false|3DEXPERIENCE|defaultinactive|authoring|STEP_AP242|Part||";
    private static final String CREO = "CREO|ondemand||PRT|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||";
    private static final List<String> DEFAULTS = List.of(
            "SOLIDWORKS|onXCADSave||SLDDRW|UDL|false||3DEXPERIENCE|forcedactive|authoring|authoringvisu|Drawing||",
            "SOLIDWORKS|onXCADSave||SLDPRT|ExactGeometry|false||3DEXPERIENCE|forcedactive|authoring|linkable|Part||");

    /**
     * Runs the migration with no arguments. Whether it succeeds or fails, no transaction may stay
     * open afterwards.
     */
    private static Context migrate(Context context) throws Exception {
        new DerivedFormatManagementMigration_mxJPO().mxMain(context, new String[0]);
        assertFalse(context.isTransactionActive());
        return context;
    }

    /**
     * The handler's deploy removes the marked rules and appends the queued ones, so untouched
     * rules come first, then the rewritten ones, then the defaults.
     */
    private static List<String> withDefaults(String... rules) {
        List<String> expected = new ArrayList<>(List.of(rules));
        expected.addAll(DEFAULTS);
        return expected;
    }

    @Test
    void rewritesEachMatchedRuleKeepsTheRestAndAddsTheDefaults() throws Exception {
        String unmatched = "CATIAV5|onsave||CATPart|XVL|false||Elysium|defaultinactive|authoring|XVL|Part||";
        Context context = migrate(new Context(List.of(
                "SOLIDWORKS|ondemand||SLDPRT|ExactGeometry|false|PostProcessingBatch=true|3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
                "CATIAV5|ondemand||CATPart|STEP|false||3DEXPERIENCE|defaultinactive|authoring|STEP|Part||",
                "3DEXPERIENCE|ondemand||CATPart|STEP|false||3DEXPERIENCE|defaultinactive|authoring|STEP|Part||",
                CREO,
                "CATIAV5|onsave||CATPart|STEP|false|ApplicationProtocol=AP214E3|3DEXPERIENCE|defaultinactive|authoring|STEP|Part||",
                "CATIAV5|ondemand||CATDrawing|PDF|false||3DEXPERIENCE|defaultinactive|authoring|PDF|||",
                "CATIAV5|ondemand||CATPart|XVL|false||ELYSIUM|defaultinactive|authoring|XVL|Part||",
                unmatched)));

        // The order here also shows the expected rewrites. The protocol AP214E3 yields stream id
        // STEP_AP214. An empty type on a CATDrawing source becomes Drawing, because CATDRAWING
        // ends with DRAWING. The converter ELYSIUM becomes Elysium, and the PostProcessingBatch
        // parameter is dropped.
        assertEquals(withDefaults(unmatched,
                "SOLIDWORKS|ondemand||SLDPRT|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
                "CATIAV5|ondemand||CATPart" + AP242,
                "3DEXPERIENCE|ondemand||CATPart" + AP242,
                "CREO|ondemand||PRT,XPR|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||",
                "CATIAV5|onsave||CATPart|STEP|false|ApplicationProtocol=AP214E3|3DEXPERIENCE|defaultinactive|authoring|STEP_AP214|Part||",
                "CATIAV5|ondemand||CATDrawing|PDF|false||3DEXPERIENCE|defaultinactive|authoring|PDF|Drawing||",
                "CATIAV5|ondemand||CATPart|XVL|false||Elysium|defaultinactive|authoring|XVL|Part||"), context.getRules());
    }

    @Test
    void aFailedStoreAbortsAndLeavesTheStoredRulesAsTheyWere() throws Exception {
        // CATProcess ends with neither DRW/DRAWING nor PRT/PART, so typeOf gives null and store
        // returns non-zero. CREO staying un-rewritten shows that the whole migration rolled back.
        List<String> rules = List.of("CATIAV5|ondemand||CATProcess|PDF|false||3DEXPERIENCE|defaultinactive|authoring|PDF|||", CREO);
        assertEquals(rules, migrate(new Context(rules)).getRules());
    }

    @Test
    void aStepThatThrowsAbortsTheTransaction() throws Exception {
        // Commit throws before working replaces rules, so the stored list stays as it was. The
        // check in migrate also shows that abort cleared the transaction.
        Context context = new Context(List.of(CREO)) {
            @Override
            public void commit() {
                throw new IllegalStateException("commit refused");
            }
        };
        assertEquals(List.of(CREO), migrate(context).getRules());
    }

    @Test
    void joinsAndCommitsATransactionTheCallerStarted() throws Exception {
        Context context = new Context(List.of());
        context.start(true);
        context.getRules().add(CREO); // the caller's own change, seen only inside its transaction
        // The result includes the caller's uncommitted CREO rule, rewritten. So the migration ran
        // inside that transaction and committed it.
        assertEquals(withDefaults("CREO|ondemand||PRT,XPR|ExactGeometry|false||3DEXPERIENCE|defaultinactive|authoring|linkable|Part||"),
                migrate(context).getRules());
    }
}
