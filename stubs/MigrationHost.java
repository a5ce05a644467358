import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * The start, doing the host's part: reads the rules file named on the command line (one rule a
 * line, blank lines skipped), runs the migration on a session holding them, and prints the rules
 * stored afterwards, one a line.
 */
public class MigrationHost {

    public static void main(String[] args) throws Exception {
        List<String> rules = Files.readAllLines(Path.of(args[0])).stream()
                .filter(line -> !line.isBlank()).collect(Collectors.toList());
        Context context = new Context(rules);
        new DerivedFormatManagementMigration_mxJPO().mxMain(context, new String[0]);
        context.getRules().forEach(System.out::println);
    }
}
