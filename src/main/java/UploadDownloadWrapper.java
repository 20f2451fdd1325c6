/**
 * Starts the daemon from the command line: main reads options, builds an UploadDownloadComponent
 * and calls startDaemon with the port and optional host. Options are matched by their second
 * character, case-insensitively, so -p, -P or -port all set the port, which defaults to 3025. -d
 * sets debug and -h prints usage and stops. After two dashes only "host" followed by a value is
 * accepted. Any other word, a missing value or a parameter without a leading dash prints usage and
 * exits without starting. A startDaemon failure is printed to standard error.
 */
public class UploadDownloadWrapper 
{
  private static void usage()
  {
    System.err.println ("Usage:");
    System.err.println ("");
    System.err.println ("java -Denv=<environment> UploadDownloadWrapper -p <port> [-d] [-h] [--host <ifname>]");
    System.err.println ("");
    System.err.println ("    Option: -p: Port number");
    System.err.println ("            -d: Activate the debug mode");
    System.err.println ("            -h: View this menu");
    System.err.println ("        --host: Listen to this named interface");
    System.err.println();
  }

  public static void main(String[] args) 
  { 
    // Retrieve parameters from the command line
    int port=3025,
        debug_mode=0;
    String host=null;

    for (int i=0; i<args.length; i++)
    {
      if (args[i].charAt(0) != '-') { System.err.println ("Parameter "+args[i]+" is invalid"); usage(); return; }
      switch (args[i].toUpperCase().charAt(1))
      {
        case 'P':
          if (++i < args.length) port = new Integer (args[i]).intValue();
          else { System.err.println (args[i-1]+" requires an argument"); usage(); return; }
          break;
        case 'H': usage(); return;
        case 'D': debug_mode=1; break;
        case '-':
          i++;
          if (i < args.length) 
          {
            if ((args[i-1].substring(2)).compareToIgnoreCase("Host")==0)
              host = args[i];
            else { System.err.println ("Parameter "+args[i-1]+" is invalid"); usage(); return; }
          }
          else { System.err.println (args[i-1]+" requires an argument"); usage(); return; }
          break;
       default: System.err.println ("Parameter "+args[i]+" is invalid"); usage(); return;
      }
    }

    // Open the daemon!
	UploadDownloadComponent udc = new UploadDownloadComponent();    // Create the daemon
    if (debug_mode==1) udc.debug = true;

	try{ udc.startDaemon (port, host); }
	catch (Exception e) { e.printStackTrace(System.err); System.err.println(e); }
  }
}
