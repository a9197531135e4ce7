import cclo.util.loader.ListLoader;
import java.io.File;

/**
 * Prints the logical lines of the file named by the first argument, one per output line.
 */
public class PrintLines {

  public static void main(String[] args) throws Exception {
    // Needs a file name in args[0]; a missing file throws FileNotFoundException.
    for (String line : ListLoader.stringListLoader().load(new File(args[0]))) {
      System.out.println(line);
    }
  }
}
