/*
 * Serves upload and export commands as a network component. executeCommand checks each command's
 * parameter count and types, then hands off to an export, a synchronous upload, an asynchronous
 * upload or a status query. An asynchronous upload registers an in-memory status monitor and
 * starts a worker thread. The worker feeds the decoded file to the i11 processor with that monitor
 * attached, while the caller gets the monitor's serial at once. Callers then poll with the club id
 * and that serial; the worker writes through the monitor's synchronized update methods and the
 * poll reads under the same lock.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class UploadDownloadComponent extends NetworkComponent 
{
  public boolean debug = true;

  private static class UploadDownloadComponentException extends Exception
  {
    public UploadDownloadComponentException() { super(); }
    public UploadDownloadComponentException(Throwable e) { super(e); }
    public UploadDownloadComponentException(String m, Throwable e) { super(m,e); }
    /**
     * Unlike the other constructors, this one also writes the message to standard error as the
     * exception is built.
     */
    public UploadDownloadComponentException(String m) { super(m); System.err.println(m); }
    /**
     * Returns only the message; for the cause-only constructor that message is the cause's own
     * toString, so callers see the underlying error text.
     */
    public String toString() { return getMessage(); }
  }

  /**
   * Command names match case-insensitively; a null command or any name outside the five handled
   * ones throws. Each branch checks the exact parameter count and boxed types before casting, so a
   * wrong shape fails with a message rather than a ClassCastException.
   */
  public Object executeCommand (String command, Vector parameters) throws Exception
  {
    if (command == null) throw new UploadDownloadComponentException("Empty command!");
    else if (command.equalsIgnoreCase("verifyserialnumber"))
    {
      if (parameters.size() != 1 || !(parameters.get(0) instanceof String))
        throw new UploadDownloadComponentException("VerifySerialNumber command requires a single string be passed as the only parameter");
      else 
      {
      	String secret = (String)parameters.get(0);
      	System.out.println(secret);
      	return new Integer(1);
      }
    }    
    else if(command.equalsIgnoreCase("ExportToICD"))
    {
		if (parameters.size() != 1 || !(parameters.get(0) instanceof Long))
			throw new UploadDownloadComponentException ("exportICT requires one long parameter.");
    	else
    	{
    		long club_id = ((Long) parameters.get(0)).longValue();
    		// The exported bytes go back to the caller as Base64 text.
    		return new String(Base64.encode(ExportToICD.export(club_id)));
    	}
    }
    else if (command.equalsIgnoreCase("ncafullupload"))
    {
      if (parameters.size() != 2 || !(parameters.get(0) instanceof Long && 
                                      parameters.get(1) instanceof String))
         throw new UploadDownloadComponentException("\"ncafullupload\" accepts the club ID and the data to be uploaded (as a String) as its only parameters");
      else
      {
        Long club_id = (Long) parameters.get(0);
        String data = (String) parameters.get(1);
		// Runs the whole upload on the caller's thread and returns the processor's result as a
		// Boolean.
		return SyncNCAUpload (club_id, data);
      }
    }
    else if (command.equalsIgnoreCase("ncaupload"))
    {
      if (parameters.size() != 4 || !(parameters.get(0) instanceof Long && 
                                      parameters.get(1) instanceof String &&
                                      parameters.get(2) instanceof Long &&
                                      parameters.get(3) instanceof Long))
         throw new UploadDownloadComponentException("\"ncaupload\" accepts the club ID, the data to be uploaded (as a String), 'upload_ssn' and person_id as its only parameters");
      else
      {
        Long club_id = (Long) parameters.get(0);
        String data = (String) parameters.get(1);
        Long upload_ssns = (Long) parameters.get(2);
        Long person_id = (Long) parameters.get(3);
        // Only a value of exactly 1 turns SSN import on; 0, 2 or any other number leaves it off.
        // The reply is the serial to poll with.
        return AsyncNCAUpload (club_id, data, upload_ssns.longValue()==1, person_id);
      }
    }
	else if (command.equalsIgnoreCase("ncauploadstatus"))
	{
	  if (parameters.size() != 2 || !(parameters.get(0) instanceof Long 
									  && parameters.get(1) instanceof String))
		throw new UploadDownloadComponentException("\"ncauploadstatus\" accepts the club ID and the upload serial number (as a String) as its only parameters");
      else
      {
        Long club_id = (Long) parameters.get(0);
        String serial = (String) parameters.get(1);
        // Yields null when the serial is unknown, already evicted or registered for another club.
        return MonitorNCAUpload(club_id, serial);
      }		
	}
    else throw new UploadDownloadComponentException("Unknown Command!");
  } 

  private Boolean SyncNCAUpload (long clubID, String data) throws UploadDownloadComponentException
  {
    try{
        // Any decode or processing failure is rethrown wrapped, so its text reaches the caller
        // through the wrapper's toString.
        byte[] file = Base64.decode(data.toCharArray());
        i11 processor = new i11 (file, clubID);
        return new Boolean (processor.process(false));
    }
    catch (Exception e) { throw new UploadDownloadComponentException(e); }    
  }

  private String AsyncNCAUpload (long clubID, String data, boolean ssns, long personID)
  {
    // The monitor registers itself in its constructor, so the returned serial can be polled even
    // before the worker thread starts.
    MemoryUploadStatusMonitor sm = new MemoryUploadStatusMonitor(clubID);
    NCAUploadKid k = new NCAUploadKid(clubID,data,sm,ssns,personID);
    new Thread(k).start();
    return sm.getSerialNumber();
  }

 
  /**
   * Background job for one asynchronous upload; its only channel back to the caller is the monitor
   * sm.
   */
  private static class NCAUploadKid implements Runnable
  {
    long clubID, personID;
    String data;
    MemoryUploadStatusMonitor sm;
    boolean ssns;
    public NCAUploadKid (long clubID, String data, MemoryUploadStatusMonitor sm, boolean ssns, long personID) 
    { 
        this.clubID=clubID; this.data=data; this.sm=sm; this.ssns=ssns; this.personID = personID;
    }
    public void run() 
    {
      
      try{
        byte[] file = Base64.decode(data.toCharArray());
        i11 processor = new i11 (file, clubID);
        // Options and the monitor are set before process so that the run reports progress to the
        // monitor the caller polls.
        processor.setDoesImportSSNs(ssns);
        processor.setPersonID(personID);
        processor.setStatusMonitor(sm);
        processor.process(false);
      }
      catch (Exception e)
      {
        System.err.println(e.toString()); e.printStackTrace(System.err);
        // An error the processor already recorded is kept, not overwritten by the exception text;
        // either way the phase ends at -1. A failure while reporting is ignored, since no caller
        // waits on this thread.
        try { if (sm.getUploadError() == null) sm.update(e.toString()); sm.failed(); }
        catch (AccountingException f) { }
      }
    }
  } 

  private Object MonitorNCAUpload (long clubID, String serial)
  {
	MemoryUploadStatusMonitor MUSM = MemoryUploadStatusMonitor.get(serial,clubID);
	if (MUSM == null) return null;

	Map s = new HashMap();
	// Locking the monitor, which the synchronized update methods also lock, makes phase, counts
	// and error one consistent snapshot. The profiles entry is the monitor's own map object.
	synchronized (MUSM)
	{
	  s.put("phase",new Integer(MUSM.getPhase()));
	  s.put("current",new Long(MUSM.getCurrent()));
	  s.put("total",new Long(MUSM.getTotal()));
	  s.put("incomplete_profiles",MUSM.getIncompleteProfiles());
	  s.put("upload_error",MUSM.getUploadError());
	}
	return s;
  }
  
  private static class MemoryUploadStatusMonitor implements UploadStatusMonitor
  {
	/**
	 * Shared by every upload in this JVM and keyed by serial string; it is only touched inside the
	 * static synchronized register and get.
	 */
	private static Map map = new HashMap();
	/**
	 * Seeded from the clock at class load and incremented once per monitor, so serials do not
	 * repeat within one run.
	 */
	private static long nextSerial = System.currentTimeMillis();

	private String serialNumber;
    private long clubID;
	/**
	 * Starts at 0, then holds whatever phase the processor last reported; succeeded sets 100 and
	 * failed sets -1.
	 */
	private int phase = 0;
	private long current = 0;
	private long total = 0;
	private HashMap IncompleteProfiles = new HashMap();
	/**
	 * Null until an error is recorded; the worker thread relies on that null to decide whether to
	 * store its exception text.
	 */
	private String UploadError;

	public MemoryUploadStatusMonitor (long clubID)
	{
      this.clubID = clubID;
	  register (this);
	}

	// Assigns the next serial number and drops the monitor registered 100 serials earlier
	private static synchronized void register (MemoryUploadStatusMonitor m)
	{
	  String s = String.valueOf(nextSerial++);
	  m.serialNumber = s;
	  map.put (s, m);
	  // Example: if nextSerial was 5000, this monitor gets "5000", nextSerial becomes 5001 and key
	  // "4901" is removed if present.
	  s = String.valueOf(nextSerial-100);
	  if (map.containsKey(s)) map.remove(s);
	}

	private static synchronized MemoryUploadStatusMonitor get (String serialNumber, long clubID)
	{
	  if (map.containsKey(serialNumber))
      {
        MemoryUploadStatusMonitor MUSM = (MemoryUploadStatusMonitor) map.get (serialNumber);
        // A serial paired with a different club id gives null, the same as an unknown serial.
        if (MUSM.clubID == clubID) return MUSM;
      }
	  return null;
	}

	/**
	 * These getters take no lock; MonitorNCAUpload reads them inside synchronized(MUSM) to get a
	 * consistent view.
	 */
	public String getSerialNumber() { return serialNumber; }
	public int getPhase() { return phase; }
	public long getCurrent() { return current; }
	public long getTotal() { return total; }
	public HashMap getIncompleteProfiles() { return IncompleteProfiles; }
	public String getUploadError() { return UploadError; }

	public synchronized void update (int phase, long current, long total)  throws AccountingException
	{
  	  this.phase=phase; this.total=total; this.current=current;
	}
	public synchronized void update (HashMap incompleteProfiles) throws AccountingException
	{
  	  IncompleteProfiles = incompleteProfiles;
	}
	public synchronized void update (String uploadError) throws AccountingException
	{
	  UploadError = uploadError;
	}
	/**
	 * Both end states zero the counts and set a fixed phase: 100 for success, -1 for failure.
	 */
	public void succeeded() throws AccountingException { update(100,0,0); }
	public void failed() throws AccountingException { update(-1,0,0); }
  }

}
