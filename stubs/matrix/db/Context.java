package matrix.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform session: holds the stored derived format rules, one pipe-separated
 * string each, and one transaction over them that works on a copy until commit or abort.
 */
public class Context {

    private List<String> rules;
    private List<String> working;

    public Context(List<String> rules) {
        this.rules = new ArrayList<>(rules);
    }

    public void start(boolean update) {
        working = new ArrayList<>(rules);
    }

    public boolean isTransactionActive() {
        return working != null;
    }

    public void commit() {
        rules = working;
        working = null;
    }

    public void abort() {
        working = null;
    }

    /** The rules as the open transaction sees them, or the stored rules when none is open. */
    public List<String> getRules() {
        return working != null ? working : rules;
    }
}
