/*
 * Wraps one SQL connection, opened with auto-commit off, through which a single club's accounting
 * records are written and read. Most public methods bind ClubID and their arguments into a
 * stored-procedure block or SQL statement and return the id the database reports, usually through
 * out parameter 1 or a scope_identity() result row. Work builds up in one transaction until
 * commit, close or abort, except that Insert_NOCA_File commits or rolls back on its own. The
 * private validated_ helpers clean or reject arguments before binding, and validated_date turns
 * each Calendar into the fourteen-digit text that the TO_DATE(?) arguments receive. Four in-memory
 * maps translate external lot, security, member and account ids to local ones during an import,
 * and db_name caches the database prefixes used by the cross-database member and person
 * statements.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each instance is tied to one club id and one open connection for its whole life; once close or
 * abort has closed the connection, database calls fail and come back as AccountingException.
 */
public class iClubAPI extends ClubAccountingAPI{
  /**
   * Club whose rows the club-scoped statements read or write; set once in the constructor and
   * bound into nearly every statement below.
   */
  private long ClubID;
  private long update_by;
  /**
   * Set by close and abort; close and commit return at once when it is true, so a second close, or
   * a commit or close after abort, does nothing.
   */
  boolean Closed=false;
  /**
   * Club id followed by a dash, put in front of external lot ids by localizeExternalLot; for club
   * 42 it is "42-".
   */
  private String lotPrefix;
  /**
   * External-to-local id maps filled by the map methods and read by the localize methods; close
   * and abort set all four to null.
   */
  private HashMap securityMap;
  private HashMap memberMap;
  private HashMap lotMap;
  private HashMap accountMap;
  /**
   * The single connection behind every statement; with auto-commit off nothing written through it
   * is durable until commit, close or Insert_NOCA_File commits.
   */
  Connection connection;
  /**
   * Cache from application name to its physical database prefix ending in "..", filled lazily by
   * db_name(String).
   */
  private Hashtable db_name=new Hashtable();
  /**
   * Holds a description of the person Add_Person_To_ICLUB is writing while the first CRM call runs
   * and is emptied after that call succeeds, so a non-empty value after a failure names the person
   * being written.
   */
  public String UploadError="";
  /**
   * Creates the empty maps and the lot prefix, then loads the SQL Server JDBC driver class and
   * opens a connection from the string CConfig.get_db_conn() returns; any failure there, a missing
   * driver included, is rethrown as AccountingException with the original text.
   */
  iClubAPI(long club_id)throws AccountingException{
        Closed=false;
        ClubID=club_id;
        lotPrefix=Long.toString(ClubID)+"-";
        securityMap=new HashMap();
        memberMap=new HashMap();
        lotMap=new HashMap();
        accountMap=new HashMap();
        try{
           Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
           connection = DriverManager.getConnection(CConfig.get_db_conn());
           // Turning auto-commit off groups every later statement into one transaction, ended by
           // commit, close, abort, or the commit or rollback inside Insert_NOCA_File.
           connection.setAutoCommit(false);
        }catch(Exception e){
          throw new AccountingException(e.toString());
        }
  }
  /**
   * Runs close when the object is garbage-collected, so an instance dropped without close or abort
   * commits its pending work at that point; whether and when that happens is up to the JVM.
   */
  protected void finalize() throws AccountingException{
    close();
  }
  /**
   * Drops everything since the last commit by rolling back and closing the connection. Closed is
   * set before the rollback and every exception is swallowed, so abort never throws, even on a
   * closed connection, and a later close or finalize does nothing.
   */
  public void abort() throws AccountingException{
    try{
        securityMap=null;
        memberMap=null;
        lotMap=null;
        accountMap=null;
        Closed=true;
        connection.rollback();
        connection.close();
    }catch(Exception e){
    }
  }
  /**
   * Commits pending work and closes the connection. The maps are released before the commit, so
   * the map and localize methods stop working after close even when the commit itself fails and
   * throws.
   */
  public void close()throws AccountingException{
      if(Closed)return;
      Closed=true;
      securityMap=null;
      memberMap=null;
      lotMap=null;
      accountMap=null;
      try{
         connection.commit();
         connection.close();
      }catch(Exception e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Makes pending work durable without closing, so a long import can commit in stages and keep
   * using the same connection; does nothing once Closed is set.
   */
  public void commit()throws AccountingException{
      if(Closed)return;
      try{
         connection.commit();
      }catch(Exception e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Turns a flag into the 1 or 0 integer that the statements bind for their boolean arguments.
   */
  private int boolean_to_int(boolean b) { return b?1:0 ; }
  /**
   * Accepts 0 through 99 and 1901 through 2100 and throws for every other value, so two-digit
   * years pass unchanged; 50 and 1999 pass, while -1, 150, 1900 and 2101 throw.
   */
  private int validated_year(int i) throws AccountingException {
     if ((i < 0) || (i >= 100 && i <= 1900)|| i > 2100)
       throw new AccountingException("Illegal year parameter");
     return i ;
  }
  /**
   * Maps null to the empty string and cuts longer text to its first maxl characters so it fits its
   * column; dbstring("Texas",3) gives "Tex", and an exact-length value is kept whole.
   */
  private String dbstring(String s,int maxl) throws AccountingException {
     if (s==null) s="" ;
     if (s.length() > maxl)
         s = s.substring(0,maxl) ;
     return s ;
  }
  /**
   * Only replaces null with the empty string; content and length are left as they are.
   */
  private String validated_string(String s) throws AccountingException {
     if (s==null) return "" ;
     return s ;
  }
  /**
   * Returns the id as given, so zero or negative member ids reach the database unchecked.
   */
  private long validated_member(long
  id) throws AccountingException {
     // Maybe should check for != 0
     return id ;
  }
  /**
   * Returns the id as given; no range check is made.
   */
  private long validated_transaction(long
  id) throws AccountingException {
     // Maybe should check for != 0
     return id ;
  }
  /**
   * Returns the type as given; Expense, Security_Income and Account_Income make their own range
   * checks with switch statements instead.
   */
  private int validated_dist_type(int type) throws AccountingException {
     // maybe should validate for range
     return type ;
  }
  /**
   * Returns the id as given, so a zero security id reaches the procedures unchecked.
   */
  private long validated_security(long
  id) throws AccountingException {
     // maybe should check for != 0
     return id ;
  }
  /**
   * Formats the moment as year, month, day, hour on a 0-23 clock, minute and second, each
   * zero-padded, giving fourteen digits for the TO_DATE(?) arguments. The formatter uses the JVM
   * default time zone rather than the calendar's own zone, and a null calendar throws
   * NullPointerException at getTime.
   */
  public static String validated_date(Calendar calendar) throws AccountingException {
     SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
     return new String(sdf.format(calendar.getTime()));
  }
  /**
   * Returns the price as given; negative prices and any precision pass through.
   */
  private double validated_price(double a) throws AccountingException {
     // Could throw exception for negative price
     // or price not a multiple of 0.05
     return a ;
  }
  /**
   * Rejects values outside 0 to 1 inclusive, so five percent must arrive as 0.05; passing 5
   * throws.
   */
  private double validated_percent(double p) throws AccountingException {
     // should be between 0 and 1
     if (p<0 || p>1)
        throw new AccountingException((
           "Invalid paramter - percent should be represented as a fraction.")) ;
     return p ;
  }
  /**
   * Same inclusive 0 to 1 check as validated_percent with a different message; Spinoff_Security
   * runs it on each cost basis fraction.
   */
  private double validated_fraction(double p) throws AccountingException {
     // should be between 0 and 1
     if (p<0 || p>1)
        throw new AccountingException((
           "Invalid paramter - should be a fraction between 0 and 1.")) ;
     return p ;
  }
  /**
   * Throws for zero or negative account ids, naming the id in the message, for example "Cash
   * account (0) invalid."; positive ids pass without a lookup.
   */
  private long validated_account(long a) throws AccountingException {
     if (a <= 0)
       throw new AccountingException(
        "Paramter error - Cash account (" + a + ") invalid.") ;
     return a ;
  }
  /**
   * Null becomes empty, and remarks longer than 512 characters keep only their first 512, so long
   * memos are cut rather than rejected.
   */
  private String validated_user_remarks(String r) throws AccountingException {
     if (r==null) return "" ;
     if (r.length()> 512)
          r = r.substring(0,512) ;
     return r ;
  }
  /**
   * Only maps null to the empty string; the key's length and content are not checked.
   */
  private String validated_lot_key(String key) throws AccountingException {
     // could check for reasonable length, etc.
     if (key==null) return "" ;
     return key ;
  }
  /**
   * Throws for a null vector or for any element that is not a SaleLot, and returns the same
   * vector; an empty vector passes.
   */
  private Vector validated_lots(Vector v) throws AccountingException {
     if (v == null) throw new AccountingException("null sale lot vector") ;
     // check individual elements
     for (int i=0 ; i<v.size() ; i++) {
         if (!(v.elementAt(i) instanceof SaleLot)) {
             throw new AccountingException("Bad sale lot vector") ;
         }
     }
     return v ;
  }
  /**
   * Counts the elements, throwing at the first one that is not a WithdrawalBlock; a null vector
   * counts as 0 instead of throwing, unlike validated_lots.
   */
  private int validated_withdrawal_blocks(Vector v) throws AccountingException {
     int n=0 ;
     if (v != null) {
       for (Iterator iter=v.iterator(); iter.hasNext();) {
          if (!(iter.next() instanceof WithdrawalBlock)) {
             throw new AccountingException("Bad withdrawal block vector") ;
          }
          n++ ;
       }
     }
     return n ;
  }
  /**
   * Counts Deposit elements the same way; null or empty both give 0, which makes Deposit_Multiple
   * return before any database call.
   */
  private int validated_deposits(Vector v) throws AccountingException {
     int i=0 ;
     if (v != null) {
       for (Iterator iter=v.iterator(); iter.hasNext();) {
          if (!(iter.next() instanceof Deposit)) {
             throw new AccountingException("Bad deposit vector") ;
          }
          i++ ;
       }
     }
     return i ;
  }
  /**
   * Counts Distribution elements; 0 for null or empty, which makes Attach_Distributions return at
   * once.
   */
  private int validated_distributions(Vector v) throws AccountingException {
     int i=0 ;
     if (v != null) {
       for (Iterator iter=v.iterator(); iter.hasNext();) {
          if (!(iter.next() instanceof Distribution)) {
             throw new AccountingException("Bad distribution vector") ;
          }
          i++ ;
       }
     }
     return i ;
  }
  /**
   * Counts UnitAdjustment elements; 0 for null or empty, which makes Post_Earnings return at once.
   */
  private int validated_unit_adjustments(Vector v) throws AccountingException {
     int i=0 ;
     if (v != null) {
       for (Iterator iter=v.iterator(); iter.hasNext();) {
          if (!(iter.next() instanceof UnitAdjustment)) {
             throw new AccountingException("Bad unit adjustment vector") ;
          }
          i++ ;
       }
     }
     return i ;
  }
  /**
   * Throws for a null vector or any element that is not a SpinOff, so Spinoff_Security never
   * reaches its own null check with null; an empty vector passes.
   */
  private Vector validated_spinoffs(Vector v) throws AccountingException {
     if (v == null) throw new AccountingException("null spinoff vector") ;
     // check individual elements
     for (int i=0 ; i<v.size() ; i++) {
         if (!(v.elementAt(i) instanceof SpinOff)) {
             throw new AccountingException("Bad Spinoff vector") ;
         }
     }
     return v ;
  }
  public void clearClubAccounts()throws AccountingException{
    try {
       CallableStatement pstmt = connection.prepareCall(
            "begin declare @club_id int;"
           +" select @club_id = ?;"
           +" delete from ica_withdrawal where cwd_club=@club_id; "
           +" delete from ica_liability_ledger where cll_club=@club_id; "
           +" delete from ica_unit_ledger where cul_club=@club_id; "
           +" delete from ica_trade where ctr_club=@club_id; "
           +" delete from ica_spinoff where cso_club=@club_id; "
           +" delete from ica_security_valuation where csv_club=@club_id; "
           +" delete from ica_security_ledger where csl_club=@club_id; "
           +" delete from ica_income where cin_club=@club_id; "
           +" delete from ica_expense where cex_club=@club_id; "
           +" delete from ica_distribution_to_member where cdm_club=@club_id; "
           +" delete from ica_club_valuation where ccv_club=@club_id; "
           +" delete from ica_cash_ledger where ccl_club=@club_id; "
           +" delete from ica_tax_lot where ctl_club=@club_id; "
           +" delete from ica_transaction where ctx_club=@club_id;"
           +" delete from ica_cash_account where cca_club=@club_id; "
           +" delete from ica_security where cse_club=@club_id;"
           +" end"
       );
       pstmt.setLong(1, ClubID);
       pstmt.execute() ;
       pstmt.close();
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Id of the Upload row created by the last registerUpload call; 0 before any call.
   */
  private long upload_id=0;
  /**
   * Takes the next S_UploadID value, returns it through out parameter 1 and inserts an Upload row
   * with it for this club. An uploader of 0 is stored as NULL rather than as 0. The new id is also
   * kept in upload_id.
   */
  public long registerUpload(long uploader) throws AccountingException{
      try {
        CallableStatement pstmt = connection.prepareCall(
           "DECLARE\n"
           +"   I NUMBER;\n"
           +"BEGIN\n"
           +"    SELECT S_UploadID.NextVal INTO I FROM DUAL;\n"
           +"    ? := I;\n"
           +"    INSERT INTO Upload(ID,Club,Uploader)\n"
           +"         VALUES (I,?,?);\n"
           +"END\n"
           );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        if(uploader==0){
          pstmt.setNull(3, java.sql.Types.NUMERIC);
        }else{
          pstmt.setLong(3,uploader);
        }
        pstmt.execute() ;
        upload_id= pstmt.getLong(1) ;
        pstmt.close();
        return upload_id;
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }

  /**
   * Only prints the message to standard output; the type, subtype, date stamp and the three
   * references are not stored anywhere.
   */
  public void uploadError(int type,int subtype,String message,
           Calendar date_stamp,Long ref1,Long ref2,Long ref3)
           		throws AccountingException{
      System.out.println("Error: "+message);
  }
  /**
   * Runs Valuations.Suspend_Audit and Accounting_Update.Turn_Audit_Off in one block with no club
   * argument; Resume_Audit is the call that turns auditing back on.
   */
  public void Suspend_Audit() throws AccountingException {
	  try {
	      CallableStatement pstmt = connection.prepareCall(
	           "BEGIN\n"
	          +"Valuations.Suspend_Audit();\n"
	          +"Accounting_Update.Turn_Audit_Off();\n"
	          +"END") ;
	      pstmt.execute();
	      pstmt.close();
	    }catch(SQLException e){
	      throw new AccountingException(e.toString());
	    }
  }
  /**
   * The optional Accounting_Update.Club call adds its placeholder ahead of the one in
   * Valuations.Resume_Audit, so index 1 belongs to whichever call comes first and index 2 exists
   * only when should_update_all_positions is true; both get ClubID. resume_auditing is written
   * into the text as TRUE or FALSE rather than bound.
   */
  public void Resume_Audit(boolean should_update_all_positions,boolean resume_auditing) throws AccountingException {
	  try {
	      String stmt=
	           "BEGIN\n"
	          +"Accounting_Update.Turn_Audit_On();\n"
	          +(should_update_all_positions?"Accounting_Update.Club(?,TO_DATE('19500101000000'));\n":"")
	          +(resume_auditing?
	          	  "Valuations.Resume_Audit(club_id => ?, run_audit=>TRUE);\n"
	          :   "Valuations.Resume_Audit(club_id => ?, run_audit=>FALSE);\n")
	          +"END";
	      CallableStatement pstmt = connection.prepareCall(stmt);
	      pstmt.setLong(1,ClubID);
	      if(should_update_all_positions){
		      pstmt.setLong(2,ClubID);
	      }
	      pstmt.execute();
	      pstmt.close();
	    }catch(SQLException e){
	      throw new AccountingException(e.toString());
	    }
  }
  /**
   * Runs SecurityTransaction.Fix_NCA_Fractional_Shares for this club; nothing is returned or read
   * back.
   */
  public void Fix_NCA_Fractional_Shares() throws AccountingException {
	  try {
	      CallableStatement pstmt = connection.prepareCall(
	           "BEGIN\n"
	          +"SecurityTransaction.Fix_NCA_Fractional_Shares(club_id => ?);\n"
	          +"END");
	      pstmt.setLong(1,ClubID);
	      pstmt.execute();
	      pstmt.close();
	    }catch(SQLException e){
	      throw new AccountingException(e.toString());
	    }
  }
  /**
   * Writes the value unchecked into ica_club.ccb_uses_naic_distributions for this club; if no row
   * matches, nothing changes and no error is raised.
   */
  public void Set_Distribution_Scheme(int distribution_scheme) throws AccountingException {
	  try {
	      CallableStatement pstmt = connection.prepareCall(
	           "BEGIN\n"
	          +"update ica_club set ccb_uses_naic_distributions=? where ccb_id=?;\n"
	          +"END");
	      pstmt.setInt(1,distribution_scheme);
	      pstmt.setLong(2,ClubID);
	      pstmt.execute();
	      pstmt.close();
	    }catch(SQLException e){
	      throw new AccountingException(e.toString());
	    }
  }
  /**
   * Writes the value unchecked into ica_club.ccb_initial_unit_value for this club; a missing club
   * row changes nothing and raises no error.
   */
  public void Set_Initial_Unit_Value(double initial_unit_value) throws AccountingException {
	  try {
	      CallableStatement pstmt = connection.prepareCall(
	           "BEGIN\n"
	          +"update ica_club set ccb_initial_unit_value=? where ccb_id=?;\n"
	          +"END");
	      pstmt.setDouble(1,initial_unit_value);
	      pstmt.setLong(2,ClubID);
	      pstmt.execute();
	      pstmt.close();
	    }catch(SQLException e){
	      throw new AccountingException(e.toString());
	    }
  }
  /**
   * Reads NAICNumber from ClubAccountingSettings; returns null when the club has no settings row
   * or the column is null, and the first row's value when several match.
   */
  public String getNAICNumber() throws AccountingException{
    String NAICNumber=null;
    try{
       PreparedStatement pstmt=connection.prepareStatement(
          " select NAICNumber "+
          "               from ClubAccountingSettings "+
          "              where Club = ?"
       );
       pstmt.setLong(1, ClubID);
       ResultSet rs = pstmt.executeQuery();
       if(rs.next()){
          NAICNumber=rs.getString(1);
       }
       pstmt.close();
       return NAICNumber;
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
  /**
   * Same as the two-argument form with overwriting allowed, so it throws when no ica_club row
   * matches the club.
   */
  public void setNAICNumber(String NAICNumber) throws AccountingException{
	  setNAICNumber(NAICNumber,false);  
  }
  /**
   * Cuts the value to 16 characters and stores it in ica_club.ccb_ein. With
   * dont_overwrite_if_not_empty the update also requires ccb_ein to be '', so an existing value
   * (or a NULL) stays and updating zero rows is accepted; without it, zero rows updated throws. A
   * null NAICNumber throws NullPointerException at the length check.
   */
  public void setNAICNumber(String NAICNumber,boolean dont_overwrite_if_not_empty) throws AccountingException{
	// limit NAICNumber to 16 chars
	NAICNumber = NAICNumber.length() > 16 ? NAICNumber.substring(0,16) : NAICNumber ;
    try{
       PreparedStatement pstmt=connection.prepareStatement(
	          " update ica_club "+
	          "               set ccb_ein = ? "+
	          "              where ccb_id = ?          "
	          +(dont_overwrite_if_not_empty ? "and ccb_ein=''":"")
       );
       pstmt.setString(1, NAICNumber);
       pstmt.setLong(2, ClubID);
       int n=pstmt.executeUpdate();
       if(n<1 && !dont_overwrite_if_not_empty){
         throw new AccountingException("setNAICNumber updated no rows.");
       }
       pstmt.close();
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
/**
*  Get the current club's homepage url from the ClubAccountingSettings
*  table.  The club comes from the iClubAPI.
*
*  @return                    The homepage.
*  @exception AccountingException  thrown for SQL errors.
*/

  public String getHomepage() throws AccountingException{
    String Homepage=null;
    try{
		       PreparedStatement pstmt=connection.prepareStatement(
		          " select Homepage "+
		          "               from ClubAccountingSettings "+
		          "              where Club = ?"
	       );
       pstmt.setLong(1, ClubID);
       ResultSet rs = pstmt.executeQuery();
       if(rs.next()){
          Homepage=rs.getString(1);
       }
       pstmt.close();
       return Homepage;
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
  /**
   * Same as the two-argument form with overwriting allowed, so a club without a
   * ClubAccountingSettings row makes it throw.
   */
  public void setHomepage(String Homepage) throws AccountingException{
	  setHomepage(Homepage,false);
  }
  /**
   * Updates ClubAccountingSettings.Homepage for this club. With dont_overwrite_if_not_null only a
   * NULL homepage is replaced and updating nothing is fine; otherwise zero rows updated throws.
   * Unlike setNAICNumber, the value is not cut to any length here.
   */
  public void setHomepage(String Homepage,boolean dont_overwrite_if_not_null) throws AccountingException{
    try{
		       PreparedStatement pstmt=connection.prepareStatement(
		          " update ClubAccountingSettings "+
		          "     set Homepage = ? "+
		          "            where Club = ?               "
		          +(dont_overwrite_if_not_null ? "and Homepage is null":"")
		       );
       pstmt.setString(1, Homepage);
       pstmt.setLong(2, ClubID);
       int n=pstmt.executeUpdate();
       if(n<1 && !dont_overwrite_if_not_null){
         throw new AccountingException("setHomepage updated no rows.");
       }
       pstmt.close();
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
  /**
   * Creates an FSFile row in the club's root directory, the FSDirectory with no parent, with an
   * empty blob and the literal hash text 'nohash', and returns the id taken from S_FSFileID. The
   * finally block commits on success and rolls back on failure on the shared connection, so it
   * also commits or discards every other uncommitted change made through this object. A failed
   * rollback is ignored; a failed commit throws.
   */
  public long Insert_NOCA_File(String Name, String ContentType,
               String description, String real_file)throws AccountingException{
    boolean success=false;
    try{
        PreparedStatement pstmt=connection.prepareStatement(
           "SELECT S_FSFileID.NextVal FROM DUAL"
        );
        System.out.println("Before select");
        pstmt.execute();
        System.out.println("After select");
        // The sequence value is read from the first row of the result; one row is expected from
        // the select on DUAL.
        ResultSet rs=pstmt.getResultSet();
        rs.next();
        long file_id=rs.getLong(1);
        pstmt.close();
		     // Looks up the directory the file goes into; only the first matching row is read, so
		     // a club with several parentless directories gets whichever comes first.
		     pstmt=connection.prepareStatement(
		        "     SELECT FSDirectory.ID"
		       +"       FROM FSDirectory"
		       +"      WHERE ClubId = ?"
		       +"        AND ParentDirectory IS NULL"
		     );
        pstmt.setLong(1, ClubID);
        System.out.println("Before second select"
                       +", ClubID="+ClubID);
        pstmt.execute();
        System.out.println("After second select");
        rs=pstmt.getResultSet();
        rs.next();
        long directory_id=rs.getLong(1);
        pstmt.close();
  		  // ContentData starts as an empty blob; this method writes no file content into it.
  		  pstmt=connection.prepareStatement(
  		   "INSERT INTO FSFile(ID, DirectoryID,\n"
  		   +"                   Name, Description, ContentType,\n"
  		   +"                   ContentData, HashedContent)\n"
  		   +"     VALUES(?,?,?,?,?,empty_blob(),'nohash')");
        pstmt.setLong(1,file_id);
        pstmt.setLong(2,directory_id);
        pstmt.setString(3, Name);
        pstmt.setString(4, description);
        pstmt.setString(5, ContentType);
        System.out.println("Before update");
        pstmt.executeUpdate();
        System.out.println("After update");
        pstmt.close();
        // Set only after the insert has run, so the finally block commits; any exception before
        // this line leaves it false and leads to a rollback.
        success = true ;
        return file_id;
    }catch(Exception e){
        throw new AccountingException(e.toString());
    }finally {
        if (connection != null) {
            try {
                if (success) connection.commit() ;
                else         connection.rollback() ;
            } catch (Exception fe) {
                // A failed commit after a successful insert is rethrown, while a failed rollback
                // after an error is dropped so the original error is the one reported.
                if (success) throw new AccountingException(fe.toString());
            }
        }
    }
  }
  /**
   * Reads EIN from ClubAccountingSettings, while both setEIN forms write ica_club.ccb_ein instead;
   * null when no row or no value.
   */
  public String getEIN() throws AccountingException{
    String ein=null;
    try{
       PreparedStatement pstmt=connection.prepareStatement(
	          " select EIN "+
	          "               from ClubAccountingSettings "+
	          "              where Club = ?"
       );
       pstmt.setLong(1, ClubID);
       ResultSet rs = pstmt.executeQuery();
       if(rs.next()){
          ein=rs.getString(1);
       }
       pstmt.close();
       return ein;
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
  /**
   * Delegates to setNAICNumber with overwriting allowed, so the value is cut to 16 characters,
   * written to ica_club.ccb_ein, and a missing club row throws.
   */
  public void setEIN(String ein) throws AccountingException{
	  setNAICNumber(ein,false);
  }
  /**
   * Same update as setNAICNumber but without the 16-character cut; the zero-row error message
   * carries the setNAICNumber name, which is the text to look for in logs.
   */
  public void setEIN(String ein,boolean dont_overwrite_if_not_empty) throws AccountingException{
    try{
		       PreparedStatement pstmt=connection.prepareStatement(
		          " update ica_club "+
		          "               set ccb_ein = ? "+
		          "              where ccb_id = ?          "
		          +(dont_overwrite_if_not_empty ? "and ccb_ein=''":"")
		       );
       pstmt.setString(1, ein);
       pstmt.setLong(2, ClubID);
       int n=pstmt.executeUpdate();
       if(n<1 && !dont_overwrite_if_not_empty){
         throw new AccountingException("setNAICNumber updated no rows.");
       }
       pstmt.close();
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
  /**
   * Resolves an external tax lot key, such as one built by localizeExternalLot, to the internal
   * lot id via SecurityTransaction.Tax_Lot_ID; only the key is sent, no club id.
   */
  public long Get_Tax_Lot_ID(String tax_lot_key) throws AccountingException {
      try {
        CallableStatement pstmt = connection.prepareCall(
          "BEGIN\n"
         +"? := SecurityTransaction.Tax_Lot_ID(external_key => ? );\n"
         +"END"
         );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setString(2,tax_lot_key);
        pstmt.execute() ;
        long tax_lot_id = pstmt.getLong(1) ;
        pstmt.close();
        return tax_lot_id;
    }catch(SQLException e){
        throw new AccountingException(e.toString());
    }
  }
  /**
   * A null symbol becomes "" and the text is upper-cased before the lookup, so "msft" and "MSFT"
   * find the same security; the id comes back through out parameter 1.
   */
  public long Get_Security_For_Symbol(String symbol) throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := Get_Security_For_Symbol(club_id => ?, search_symbol => ? );\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setString(3,validated_string(symbol).toUpperCase());
        pstmt.execute() ;
        long security_id = pstmt.getLong(1) ;
        pstmt.close();
       return security_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Asks Account.Get_Brokerage_Account for this club's brokerage cash account id and returns it
   * from out parameter 1.
   */
  public long Get_Brokerage_Account() throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := Account.Get_Brokerage_Account(club_id => ? );\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.execute() ;
        long account = pstmt.getLong(1) ;
        pstmt.close();
       return account;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Inserts an ica_security row for this club and returns its new cse_id. The description column
   * is filled with '' and the text arguments are bound as given; the flags go in as 1 or 0, and
   * the type and subtype texts are mapped to small integer codes first.
   */
  public long Create_Security( long external_security_id, String quote_id_text,
          String symbol, String name, String security_type, String description,
          boolean is_tax_free, boolean participates_in_drip,
          boolean uses_average_cost_method, boolean put_in_no_load,
          String ticker_symbol,String subtype)
          		throws AccountingException {
	 // Text that is null or not a whole number makes Long.parseLong throw NumberFormatException,
	 // and -99 is stored instead: "123" gives 123, "ABC" or null gives -99.
	 long quote_id=-99;
	 try{
	 	quote_id=Long.parseLong(quote_id_text);
	 }catch(NumberFormatException e){
	 	quote_id=-99;
	 }
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +" insert into ica_security ( "
            +"                   	   cse_club, "
            +"                      cse_symbol, "
            +"                      cse_description, "
            +"                      cse_name, "
            +"                      cse_quote_id, "
            +"                      cse_is_tax_free, "
            +"                      cse_is_drip, "
            +"                      cse_uses_average_cost_method, "
            +"                      cse_type, "
            +"                      cse_subtype "
            +"                   ) values( "
            +"                                ?, ?, '', ?, ?, ?, ?, ?, ? , ? "
            +"                   ); "
            +"                   select scope_identity(); "
            +"END"
        );
        // Only "MU" (exact case) maps to 2 and anything else to 1; a null security_type throws
        // NullPointerException here.
        int ci_security_type = security_type.equals("MU")?2:1 ;
		// A null subtype becomes "", and the case-insensitive match maps "REIT" to 2, "Other" to 3
		// and everything else, "" included, to 1.
		if(subtype==null) subtype="";
		int ci_subtype = subtype.equalsIgnoreCase("REIT")?2:
		                 subtype.equalsIgnoreCase("Other")?3:1;
        pstmt.setLong(1, ClubID);
        pstmt.setString(2,symbol);
        pstmt.setString(3,name);
        pstmt.setLong(4,quote_id);
        pstmt.setInt(5,boolean_to_int(is_tax_free));
        pstmt.setInt(6,boolean_to_int(participates_in_drip));
        pstmt.setInt(7,boolean_to_int(uses_average_cost_method));
        pstmt.setInt(8,ci_security_type);
        pstmt.setInt(9,ci_subtype);
        // The block ends with select scope_identity(), so executeQuery returns the new row's id;
        // the loop keeps the last row read, and 0 means no id came back, which throws.
        ResultSet rs = pstmt.executeQuery();
        long security_id=0;
        while(rs.next()){
         security_id=rs.getLong(1);
        }
        if(security_id==0) throw new AccountingException(
            "Unable to get inserted security's id.");
        pstmt.close();
        return security_id;
     }catch(SQLException e){
       e.printStackTrace();
       throw new AccountingException(e.toString());
     }
  }
  /**
   * Maps the subtype text the same way as Create_Security and updates it only for a security
   * belonging to this club; it returns 0 whether or not a row changed.
   */
  public long Update_Security_Sub_Type(long security_id, String subtype) throws AccountingException {
	     try {
	         CallableStatement pstmt = connection.prepareCall(
	              "BEGIN\n"
	             +" update ica_security set cse_subtype=? where cse_id=? and cse_club=?; "
	             +"END"
	         );
	 		if(subtype==null) subtype="";
			int ci_subtype = subtype.equalsIgnoreCase("REIT")?2:
							 subtype.equalsIgnoreCase("Other")?3:1;
	         pstmt.setInt(1,ci_subtype);
	         pstmt.setLong(2,security_id);
	         pstmt.setLong(3,ClubID);
	         pstmt.execute();
	         pstmt.close();
	         return 0;
	      }catch(SQLException e){
	        throw new AccountingException(e.toString());
	      }
	   }
  /**
   * Sells the given tax lots of one security in one SecurityTransaction.Sell_By_Lots call and
   * returns the sale transaction id from out parameter 1. Each lot becomes one sale_lot_type
   * constructor in the block text, so the lot list is passed as ordinary bound parameters.
   */
  public long Sell_Security_Lots( Calendar sale_date,
          long security_id, Vector lots, double price_per_share,
          double commission, long cash_account, String memo )
          		throws AccountingException {
     validated_lots(lots);
     String row_type = new String(
              "sale_lot_type( tax_lot_id => ?, shares => ? )"
              );
     StringBuffer lots_list = new StringBuffer(row_type);
     // Starts at 1 because the buffer already holds the first entry; three lots give three
     // comma-separated sale_lot_type entries.
     for (int i = 1; i<lots.size(); i++) {
          lots_list.append("," + row_type ) ;
     }
     try {
        CallableStatement pstmt = connection.prepareCall(
        new String(
              "BEGIN\n"
             +"? := SecurityTransaction.Sell_By_Lots( \n"
             +"           club_id     => ?,\n"
             +"           security_id => ?,\n"
             +"           price_per_share => ?,\n"
             +"           commission      => ?,\n"
             +"           cash_account_id => ?,\n"
             +"           user_remarks    => ?,\n"
             +"           date_stamp      => TO_DATE(?),\n"
             +"           sale_lot    => sale_lot_list_type("
             +lots_list +" ));\n"
             +"END")
        );
        // Parameters are numbered with ++i: 1 is the out id, 2 to 8 the fixed arguments, then two
        // per lot starting at 9, so three lots end at index 14.
        int i = 0 ;
        pstmt.registerOutParameter(++i, java.sql.Types.BIGINT);
        pstmt.setLong(++i, ClubID);
        pstmt.setLong(++i, validated_security(security_id));
        pstmt.setDouble(++i,validated_price(price_per_share));
        pstmt.setDouble(++i,commission);
        pstmt.setLong(++i, validated_account(cash_account));
        pstmt.setString(++i,validated_user_remarks(memo));
        // Appears as the date_stamp TO_DATE text in the block, after the remarks.
        pstmt.setString(++i,validated_date(sale_date));
        for (int idx=0; idx<lots.size(); idx++) {
            SaleLot sl = (SaleLot) lots.elementAt(idx) ;
            pstmt.setLong(++i,sl.tax_lot_id);
            pstmt.setDouble(++i,sl.number_of_shares);
        }
        pstmt.execute() ;
        long sale_id = pstmt.getLong(1) ;
        pstmt.close();
        return sale_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Sells a share count and leaves the choice of lots to SecurityTransaction.Sell_By_Shares; the
   * sale transaction id comes back through out parameter 1. Share count and commission are passed
   * unchecked, while the account must be positive.
   */
  public long Sell_Security_Shares( Calendar sale_date,
          long security_id, double number_of_shares, long cash_account,
          double price_per_share, double commission, String memo )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
        new String(
              "BEGIN\n"
             +"? := SecurityTransaction.Sell_By_Shares( \n"
             +"           club_id          => ?,\n"
             +"           security_id      => ?,\n"
             +"           shares           => ?,\n"
             +"           price_per_share  => ?,\n"
             +"           commission       => ?,\n"
             +"           cash_account_id  => ?,\n"
             +"           user_remarks     => ?,\n"
             +"           date_stamp       => TO_DATE(?) );\n"
             +"END")
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_security(security_id));
        pstmt.setDouble(4,number_of_shares);
        pstmt.setDouble(5,validated_price(price_per_share));
        pstmt.setDouble(6,commission);
        pstmt.setLong(7,validated_account(cash_account));
        pstmt.setString(8,validated_user_remarks(memo));
        pstmt.setString(9,validated_date(sale_date));
        pstmt.execute() ;
        long sale_id = pstmt.getLong(1) ;
        pstmt.close();
        return sale_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Same argument layout as Sell_Security_Shares but calls Sell_By_Average_Cost; service_charge is
   * sent as the commission argument.
   */
  public long Sell_By_Average_Cost( Calendar sale_date,
          long security_id, double number_of_shares, long cash_account,
          double sale_price_per_share, double service_charge,
          String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
        new String(
              "BEGIN\n"
             +"? := SecurityTransaction.Sell_By_Average_Cost( \n"
             +"           club_id          => ?,\n"
             +"           security_id      => ?,\n"
             +"           shares           => ?,\n"
             +"           price_per_share  => ?,\n"
             +"           commission       => ?,\n"
             +"           cash_account_id  => ?,\n"
             +"           user_remarks     => ?,\n"
             +"           date_stamp       => TO_DATE(?) );\n"
             +"END")
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_security(security_id));
        pstmt.setDouble(4,number_of_shares);
        pstmt.setDouble(5,validated_price(sale_price_per_share));
        pstmt.setDouble(6,service_charge);
        pstmt.setLong(7,validated_account(cash_account));
        pstmt.setString(8,validated_user_remarks(user_remarks));
        pstmt.setString(9,validated_date(sale_date));
        pstmt.execute() ;
        long sale_id = pstmt.getLong(1) ;
        pstmt.close();
        return sale_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a purchase through SecurityTransaction.Buy and returns the purchase transaction id
   * from out parameter 1; the account must be positive, and a null tax_lot_key reaches the
   * procedure as SQL NULL.
   */
  public long Buy_Security_Lot( Calendar purchase_date,
          long security_id, double number_of_shares, long cash_account,
          double purchase_price, double commission, double service_charge,
          String tax_lot_key, String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
        new String(
              "BEGIN\n"
             +"? := SecurityTransaction.Buy( \n"
             +"           club_id                 => ?,\n"
             +"           security_id             => ?,\n"
             +"           shares                  => ?,\n"
             +"           price                   => ?,\n"
             +"           commission              => ?,\n"
             +"           service_charge          => ?,\n"
             +"           cash_account_id         => ?,\n"
             +"           user_remarks            => ?,\n"
             +"           date_stamp              => TO_DATE(?),\n"
             +"           external_tax_lot_key    => ? );\n"
             +"END")
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_security(security_id));
        pstmt.setDouble(4,number_of_shares);
        // The procedure's price argument receives the total cost, per-share price times share
        // count: 12.50 per share for 80 shares sends 1000.0.
        pstmt.setDouble(5,validated_price(purchase_price)*number_of_shares);
        pstmt.setDouble(6,commission);
        pstmt.setDouble(7,service_charge);
        pstmt.setLong(8,validated_account(cash_account));
        pstmt.setString(9,validated_user_remarks(user_remarks));
        pstmt.setString(10,validated_date(purchase_date));
        // Null is bound explicitly with the VARCHAR type so the external key arrives as NULL.
        if (tax_lot_key==null) pstmt.setNull(11,java.sql.Types.VARCHAR);
        else pstmt.setString(11,tax_lot_key);
        pstmt.execute() ;
        long purchase_id = pstmt.getLong(1) ;
        pstmt.close();
        return purchase_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a dividend reinvestment through SecurityTransaction.DRIP_Buy, passing the dividend as
   * income_amount with its income type, and returns the transaction id; no cash account is passed.
   */
  public long Buy_Security_Lot_DRIP( Calendar date_stamp,
          long security_id, double number_of_shares_purchased,
          double commission, double service_charge, double dividend_amount,
          int dividend_income_type, double tax_free_amount,
          String tax_lot_key, String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := SecurityTransaction.DRIP_Buy( \n"
            +"           club_id                 => ?,\n"
            +"           security_id             => ?,\n"
            +"           shares                  => ?,\n"
            +"           commission              => ?,\n"
            +"           service_charge          => ?,\n"
            +"           income_amount           => ?,\n"
            +"           income_type             => ?,\n"
            +"           user_remarks            => ?,\n"
            +"           date_stamp              => TO_DATE(?),\n"
            +"           external_tax_lot_key    => ? );\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_security(security_id));
        pstmt.setDouble(4,number_of_shares_purchased);
        // DRIP_Buy has no argument for the tax-free amount, so tax_free_amount is not sent.
        pstmt.setDouble(5,commission);
        pstmt.setDouble(6,service_charge);
        pstmt.setDouble(7,dividend_amount);
        // The int income type is bound with setDouble, so a type of 2 goes as 2.0.
        pstmt.setDouble(8,dividend_income_type);
        pstmt.setString(9,validated_user_remarks(user_remarks));
        pstmt.setString(10,validated_date(date_stamp));
        // A null key goes as NULL; otherwise validated_string returns the same non-null key.
        if (tax_lot_key==null) pstmt.setNull(11,java.sql.Types.VARCHAR);
        else pstmt.setString(11,validated_string(tax_lot_key));
        pstmt.execute() ;
        long drip_id = pstmt.getLong(1) ;
        pstmt.close();
        return drip_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a split through SecurityTransaction.Split with the shares received and any cash
   * received, returning the split transaction id from out parameter 1.
   */
  public long Split_Security( Calendar date_stamp, long security_id,
      double number_of_shares_received, double cash_received,
      long cash_account, String user_remarks ) throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
        new String(
              "BEGIN\n"
             +"? := SecurityTransaction.Split( \n"
             +"           club_id               => ?,\n"
             +"           security_id           => ?,\n"
             +"           shares_received       => ?,\n"
             +"           cash_received         => ?,\n"
             +"           cash_account_id       => ?,\n"
             +"           user_remarks          => ?,\n"
             +"           date_stamp            => TO_DATE(?));\n"
             +"END"
        ));
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_security(security_id));
        pstmt.setDouble(4,number_of_shares_received);
        pstmt.setDouble(5,cash_received);
        // The account is checked and sent only when cash was received and an account was given;
        // otherwise NULL goes, so a split without cash needs no account, while cash with a
        // negative account throws from validated_account.
        if (cash_received!=0 && cash_account!=0) {
            pstmt.setLong(6,validated_account(cash_account));
        } else {
            pstmt.setNull(6,java.sql.Types.NUMERIC);
        }
        pstmt.setString(7,validated_user_remarks(user_remarks));
        pstmt.setString(8,validated_date(date_stamp));
        pstmt.execute() ;
        long split_id = pstmt.getLong(1) ;
        pstmt.close();
       return split_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a spin-off or merger through SecurityTransaction.SpinOff: the parent's per-share price
   * and cash part are bound first, then one spinoff_entry_type per SpinOff, and the transaction id
   * comes back through out parameter 1.
   */
  public long Spinoff_Security(Calendar date_stamp,long security_id,
          double parents_price_per_share, Vector spinoffs,
          double cash_received, long cash_account, boolean is_merger,
          String user_remarks ) throws AccountingException {
     validated_spinoffs(spinoffs);
	 String spinoff_type = new String(
              "\nspinoff_entry_type(security_id => ?, shares => ?, "
	          +"cost_basis_fraction => ?, price_per_share => ? )"
	          );
	 // The null check cannot fire because validated_spinoffs already threw for null; an empty
	 // vector leaves the list empty.
	 int number_of_spinoffs = 0 ;
     if (spinoffs != null) number_of_spinoffs = spinoffs.size() ;
     StringBuffer spinoff_list = new StringBuffer() ;
     // With n spinoffs the list holds n constructors of four placeholders each; with none, the
     // call gets an empty spinoff_entry_list_type( ).
     if (number_of_spinoffs>0) {
        spinoff_list.append(spinoff_type) ;
        for (int i = 1; i < number_of_spinoffs; i++) {
             spinoff_list.append("," + spinoff_type );
        }
     }
     try {
        CallableStatement pstmt = connection.prepareCall(
        new StringBuffer().append("BEGIN\n")
             .append( "? := SecurityTransaction.SpinOff( \n")
             .append( "       club_id                 => ?,\n")
             .append( "       parent_security_id      => ?,\n")
             .append( "       parents_price_per_share => ?,\n")
             .append( "       cash_received           => ?,\n")
             .append( "       cash_account_id         => ?,\n")
             .append( "       user_remarks            => ?,\n")
             .append( "       date_stamp              => TO_DATE(?),\n")
             .append( "       is_merger               => ?,\n")
             .append( "       spinoff_securities      => " )
             .append( "spinoff_entry_list_type( ").append(spinoff_list)
             .append(" ) );\n")
             .append( "END").toString()
        );
        // Indexes: 1 is the out id, 2 to 9 the fixed arguments ending with is_merger, then four
        // per spinoff from 10, so two spinoffs end at 17.
        int pin = 0 ;
        pstmt.registerOutParameter(++pin, java.sql.Types.BIGINT);
        pstmt.setLong(++pin, ClubID);
        pstmt.setLong(++pin,validated_security(security_id));
        pstmt.setDouble(++pin,parents_price_per_share);
        pstmt.setDouble(++pin,cash_received);
        // Same cash rule as Split_Security: the account is validated and bound only with cash and
        // a non-zero account, otherwise NULL.
        if (cash_received!=0 && cash_account!=0) {
            pstmt.setLong(++pin,validated_account(cash_account));
        } else {
        	pstmt.setNull(++pin,java.sql.Types.NUMERIC);
        }
        pstmt.setString(++pin,validated_user_remarks(user_remarks));
        pstmt.setString(++pin,validated_date(date_stamp));
        pstmt.setInt(++pin,boolean_to_int(is_merger));
        for (int i = 0; i<number_of_spinoffs; i++) {
            SpinOff so = (SpinOff) spinoffs.elementAt(i) ;
            pstmt.setLong(++pin, so.securityId);
            pstmt.setDouble(++pin, so.shares);
            // An out-of-range fraction closes the statement; validated_fraction then throws.
            if (so.costBasisFraction>1 || so.costBasisFraction<0) pstmt.close();
            pstmt.setDouble(++pin, validated_fraction(so.costBasisFraction));
            pstmt.setDouble(++pin, so.pricePerShare);
        }
        pstmt.execute() ;
        long spinoff_id = pstmt.getLong(1) ;
        pstmt.close();
        return spinoff_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records income from a security into a cash account via SecurityTransaction.Security_Income.
   * Only types 1, 2, 3 and 6 to 10 are accepted; any other value throws before the database is
   * touched.
   */
  public long Security_Income(Calendar date,long security_id,
           int ITX_Income_Number, double amount,
          long cash_account, String user_remarks)
           		throws AccountingException {
     switch (ITX_Income_Number) {
       case 1:
       case 2:
       case 3:
       case 6:
       case 7:
       case 8:
       case 9:
       case 10:
         break ;
       default:
         throw new AccountingException( "type "
         + ITX_Income_Number + " is invalid. ") ;
     }
     try {
        CallableStatement pstmt = connection.prepareCall(
          new String(
          "BEGIN\n"
         +"? := SecurityTransaction.Security_Income( \n"
         +"           club_id         => ?,\n"
         +"           security_id     => ?,\n"
         +"           amount          => ?,\n"
         +"           income_type     => ?,\n"
         +"           cash_account_id => ?,\n"
         +"           user_remarks    => ?,\n"
         +"           date_stamp      => TO_DATE(?));\n"
         +"END"
          ));
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_security(security_id));
        pstmt.setDouble(4,amount);
        // The income type is bound as an int here, unlike the double used for the same kind of
        // value in Buy_Security_Lot_DRIP and Account_Income.
        pstmt.setInt(5,ITX_Income_Number);
        pstmt.setLong(6,validated_account(cash_account));
        pstmt.setString(7,validated_user_remarks(user_remarks));
        pstmt.setString(8,validated_date(date));
        pstmt.execute() ;
        long income_id = pstmt.getLong(1) ;
        pstmt.close();
        return income_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Inserts an ICA_CLUB_VALUATION row for this club; is_official is written into the text as 1 or
   * 0, and the date is bound directly rather than through TO_DATE.
   */
  public void Create_Valuation_Statement(Calendar date_stamp,
      boolean is_official) throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
              "BEGIN\n"
              +"Insert into ICA_CLUB_VALUATION (ccv_club,ccv_date,ccv_is_official) \n"
              +"values(?,?," + (is_official?"1":"0")+"); \n"
              +"END"
        );
        pstmt.setLong(1, ClubID);
        // Binds the moment as a java.sql.Date built from its milliseconds and passes the calendar
        // so the driver can use its time zone.
        pstmt.setDate(2,new Date(date_stamp.getTimeInMillis()),date_stamp) ;
        pstmt.execute();
        pstmt.close();
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Inserts SecurityValue rows into ICA_Security_Valuation with JDBC batches, skipping duplicate
   * date-and-security pairs within one call; a non-SecurityValue element throws, and rows from a
   * batch already run stay in the open transaction.
   */
  public void Set_Security_Values(Vector security_values)
      throws AccountingException{
       // Keys seen so far in this call; duplicates across separate calls are not detected here.
       HashSet hs=new HashSet(1000);
       int counter=0;
       PreparedStatement pstmt = null;
       try {
          pstmt = connection.prepareStatement(
               "INSERT INTO ICA_Security_Valuation(csv_club, csv_security, csv_date, csv_value) "+
               "     VALUES (?, ?, ?, ?)");
       int size=security_values.size();
        for (int i=0; i<size; i++) {
           if (security_values.elementAt(i) instanceof SecurityValue) {
			  SecurityValue sv = (SecurityValue) security_values.elementAt(i) ;
			  // The key joins the fourteen-digit date text and the security id, so two values for
			  // one security at the same second count as duplicates and only the first is kept.
			  String key = ""+validated_date(sv.date_stamp)+"-"+sv.security ;
			  if(!hs.contains(key)){
				 hs.add(key);
				 pstmt.setLong(1, ClubID);
				 pstmt.setLong(2,sv.security);
				 pstmt.setDate(3,new Date(sv.date_stamp.getTimeInMillis()),sv.date_stamp) ;
				 // Values above 1,000,000 are written as 0, and the change is made on the caller's
				 // SecurityValue object itself.
				 if(sv.value>1000000) sv.value=0;
				 pstmt.setDouble(4,sv.value);
				 pstmt.addBatch();
				 // counter is compared before it is increased, so the first batch runs after 1001
				 // rows; after reset to 1, each later batch runs after 1000 more rows.
				 if(counter++ ==1000){
				   counter=1;
				   pstmt.executeBatch();
				 }
			  }
          } else {
             throw new AccountingException("bad SecurityValue") ;
          }
        }
        // Sends whatever the loop left unsent; with an empty vector this runs an empty batch.
        pstmt.executeBatch();
        pstmt.close();
     }catch(SQLException e){
       System.out.println(e);
       throw new AccountingException(e.toString());
     }
  }
  /**
   * Sets one security value through SecurityTransaction.Set_Security_Value, passing the date as
   * TO_DATE text rather than with setDate as Set_Security_Values does.
   */
  public void Set_Security_Value( long securityId, Calendar date_stamp, double value )
      throws AccountingException{
     try {
        CallableStatement pstmt = connection.prepareCall(
              "BEGIN\n"
              +"SecurityTransaction.Set_Security_Value( \n"
              +"           club_id               => ?,\n"
              +"           security_id           => ?,\n"
              +"           date_stamp            => TO_DATE(?),\n"
              +"           new_value             => ?);\n"
              + "END"
        );
        pstmt.setLong(1, ClubID);
        pstmt.setLong(2,validated_security(securityId));
        pstmt.setString(3,validated_date(date_stamp));
        pstmt.setDouble(4,value);
        pstmt.execute() ;
        pstmt.close();
     }catch(SQLException e){
        throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a member fee paid into a cash account via MemberTransaction.Deposit_Member_Fee; the
   * account must be positive, and the amount and member id are passed as given.
   */
  public long Deposit_Member_Fee( Calendar purchase_date,
          long member_id, double cash_received, long cash_received_account,
          String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := MemberTransaction.Deposit_Member_Fee( \n"
            +"           club_id          => ?,\n"
            +"           cash_account_id  => ?,\n"
            +"           member           => ?,\n"
            +"           amount           => ?,\n"
            +"           user_remarks     => ?,\n"
            +"           date_stamp       => TO_DATE(?) );\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_account(cash_received_account));
        pstmt.setLong(4,validated_member(member_id));
        pstmt.setDouble(5,cash_received);
        pstmt.setString(6,validated_user_remarks(user_remarks));
        pstmt.setString(7,validated_date(purchase_date));
        pstmt.execute() ;
        long deposit_id = pstmt.getLong(1) ;
        pstmt.close();
        return deposit_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records several member deposits as one transaction. The deposit count decides how many
   * member_deposit_type(?,?,?) entries the list holds, and each entry is bound with the member,
   * amount and units of one Deposit.
   */
  public long Deposit_Multiple( Calendar date_stamp, int member_deposit_type,
          Vector depositors, long cash_received_account,
           String user_remarks, int auto_buy_type )
          		throws AccountingException {
     int number_of_deposits = validated_deposits(depositors);
     // Zero deposits (null or empty vector) return 0 without any database call, so 0 here does not
     // mean an error.
     if (number_of_deposits < 1) return 0 ;
     System.out.println("Number of deposits = "+number_of_deposits);
     StringBuffer row_domain = new StringBuffer("member_deposit_list_type(member_deposit_type(?,?,?)") ;
     for (int i=1; i<number_of_deposits; i++) {
         row_domain.append(",member_deposit_type(?,?,?)") ;
     }
     row_domain.append(")") ;
     try {
        CallableStatement pstmt = connection.prepareCall(
              "BEGIN\n"
              +"? := MemberTransaction.Deposit_Multiple( \n"
              +"       club_id          => ?,\n"
              +"       transaction_type => ?,\n"
              +"       cash_account_id  => ?,\n"
              +"       user_remarks     => ?,\n"
              +"       use_valuation_statement => ?,\n"
              +"       date_stamp       => TO_DATE(?),\n"
              +"       member_amounts   => "
              + row_domain + " );\n"
              +"END"
        );
        // Indexes: 1 is the out id, 2 to 7 the fixed arguments, then three per deposit from 8, so
        // two deposits end at index 13.
        int pin = 0 ;
        pstmt.registerOutParameter(++pin, java.sql.Types.BIGINT);
        pstmt.setLong(++pin, ClubID);
        pstmt.setLong(++pin,member_deposit_type);
        pstmt.setLong(++pin,validated_account(cash_received_account));
        pstmt.setString(++pin,validated_user_remarks(user_remarks));
        // auto_buy_type is sent as the use_valuation_statement argument.
        pstmt.setInt(++pin,auto_buy_type);
        pstmt.setString(++pin,validated_date(date_stamp));
        Enumeration e = depositors.elements() ;
        for(int i=0;i<number_of_deposits;i++){
          Deposit deposit = (Deposit) e.nextElement() ;
          pstmt.setLong(++pin, deposit.member) ;
          pstmt.setDouble(++pin, deposit.amount) ;
          pstmt.setDouble(++pin, deposit.units) ;
        }
        pstmt.execute() ;
        long deposit_id = pstmt.getLong(1) ;
        pstmt.close();
        return deposit_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a single member deposit via MemberTransaction.Deposit; create_valuation_statement goes
   * as 1 or 0 to use_valuation_statement, and the deposit id comes back from out parameter 1.
   */
  public long Member_Deposit( Calendar purchase_date,
          long member_id, double cash_received, long cash_received_account,
          String user_remarks, boolean create_valuation_statement )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := MemberTransaction.Deposit( \n"
            +"           club_id          => ?,\n"
            +"           cash_account_id  => ?,\n"
            +"           member           => ?,\n"
            +"           amount           => ?,\n"
            +"           user_remarks     => ?,\n"
            +"           date_stamp       => TO_DATE(?),\n"
            +"           use_valuation_statement => ? );\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_account(cash_received_account));
        pstmt.setLong(4,validated_member(member_id));
        pstmt.setDouble(5,cash_received);
        pstmt.setString(6,validated_user_remarks(user_remarks));
        pstmt.setString(7,validated_date(purchase_date));
        pstmt.setInt(8,boolean_to_int(create_valuation_statement));
        pstmt.execute() ;
        long deposit_id = pstmt.getLong(1) ;
        pstmt.close();
        return deposit_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a member withdrawal, optionally paying out security blocks, via
   * MemberTransaction.Withdraw. Each WithdrawalBlock becomes one withdrawal_block_type of four
   * placeholders; with none, an empty withdrawal_block_list_type( ) is sent.
   */
  public long Member_Withdrawal( Calendar date_stamp, long member_id,
          long cash_from_account, double amount_received,
          Vector security_blocks, double penalty_fraction,
          double flat_penalty, String user_remarks,
          boolean full_member_withdrawal, boolean create_valuation_statement,
          boolean affect_cash_only, double units_withdrawn )
          		throws AccountingException {
     // Runs before the try, so a bad element still throws AccountingException; a null vector
     // counts as zero blocks.
     int number_of_blocks = validated_withdrawal_blocks(security_blocks);
     String row_type = new String("withdrawal_block_type(security_id => ?, tax_lot_id => ?, shares => ?, price_per_share => ? )");
     StringBuffer blocks = new StringBuffer("") ;
     if (number_of_blocks>0) {
          blocks.append(row_type) ;
          for (int i=1; i<number_of_blocks; i++) {
               blocks.append(", " + row_type );
          }
     }
     try {
        CallableStatement pstmt = connection.prepareCall(
          new StringBuffer().append("BEGIN\n")
               .append( "? := MemberTransaction.Withdraw( \n")
               .append( "       club_id                     => ?,\n")
               .append( "       member_id                   => ?,\n")
               .append( "       cash_account_id             => ?,\n")
               .append( "       cash_withdrawn              => ?,\n")
               .append( "       percent_penalty             => ?,\n")
               .append( "       flat_fee                    => ?,\n")
               .append( "       user_remarks                => ?,\n")
               .append( "       date_stamp                  => TO_DATE(?),\n")
               .append( "       is_full_withdrawal          => ?,\n")
               .append( "       use_valuation_statement     => ?,\n")
               .append( "       penalty_only_affects_cash   => ?,\n")
               .append( "       units                       => ?,\n")
               .append( "       security_blocks => withdrawal_block_list_type( " )
               .append( blocks ).append( ") );\n")
               .append( "END" )
               .toString()
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setLong(3,validated_member(member_id));
        pstmt.setLong(4,validated_account(cash_from_account));
        pstmt.setDouble(5,amount_received);
        pstmt.setDouble(6,penalty_fraction);
        pstmt.setDouble(7,flat_penalty);
        pstmt.setString(8,validated_user_remarks(user_remarks));
        pstmt.setString(9,validated_date(date_stamp));
        pstmt.setInt(10,boolean_to_int(full_member_withdrawal));
        pstmt.setInt(11,boolean_to_int(create_valuation_statement));
        pstmt.setInt(12,boolean_to_int(affect_cash_only));
        pstmt.setDouble(13,units_withdrawn);
        // The fixed arguments use indexes 1 to 13, so blocks start at 14 and two blocks end at 21.
        int n=13;
        if (number_of_blocks>0) {
            Enumeration sale_lots_iter = security_blocks.elements();
            while (sale_lots_iter.hasMoreElements()) {
                WithdrawalBlock wb = (WithdrawalBlock) sale_lots_iter.nextElement();
                pstmt.setLong(++n, wb.security_id) ;
                pstmt.setLong(++n, wb.tax_lot_id) ;
                pstmt.setDouble(++n, wb.number_of_shares) ;
                pstmt.setDouble(++n, wb.price_per_share) ;
            }
        }
        pstmt.execute() ;
        long withdrawal_id = pstmt.getLong(1) ;
        pstmt.close();
        return withdrawal_id;
     }catch(Exception e){
      System.out.println("Serious problem in Member_Withdrawal function: "+e);
     }
     return 0;
  }
  /**
   * Creates a distribution-to-members transaction via Distributions.New_Dist_To_Members and
   * returns its id; remarks are bound without validated_user_remarks, so no length limit is
   * applied.
   */
  public long New_Distribution_To_Members(
          Calendar date_stamp, String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
          "BEGIN\n"
         +"? := Distributions.New_Dist_To_Members( \n"
         +"           club_id    => ?,\n"
         +"           date_stamp => TO_DATE(?),\n"
         +"           user_remarks => ?);\n"
         +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setString(3,validated_date(date_stamp));
        pstmt.setString(4,user_remarks);
        pstmt.execute() ;
        long transaction_id = pstmt.getLong(1) ;
        pstmt.close();
        return transaction_id;
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Posts a tax year's earnings for an existing transaction with one unit_adjustment_type(member,
   * units) per UnitAdjustment; an empty or null vector returns without a database call.
   */
  public void Post_Earnings(long transaction_id, int year, Vector new_unit_allocation)
      throws AccountingException{
     int number_of_allocations = validated_unit_adjustments(new_unit_allocation);
     if (number_of_allocations < 1) return ;
     StringBuffer row_domain = new StringBuffer(
           "unit_adjustment_list_type(unit_adjustment_type(?,?)") ;
     for (int i=1; i<number_of_allocations; i++) {
          row_domain.append(",unit_adjustment_type(?,?)") ;
     }
     row_domain.append(")") ;
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"Distributions.Post_Earnings( \n"
            +"       club_id       => ?,\n"
            +"       tax_year      => ?,\n"
            +"       transaction_id  => ?,\n"
            +"       unit_adjustments  => "
            + row_domain + " );\n"
            +"END"
        );
        pstmt.setLong(1, ClubID);
        pstmt.setInt(2, year);
        pstmt.setLong(3,transaction_id);
        // Indexes 1 to 3 hold club, year and transaction; pairs start at 4, so three adjustments
        // fill 4 to 9.
        int pin = 4 ;
        Enumeration e = new_unit_allocation.elements() ;
        while (e.hasMoreElements()) {
             UnitAdjustment ua = (UnitAdjustment) e.nextElement() ;
             pstmt.setLong(pin++,ua.member_id);
             pstmt.setDouble(pin++,ua.units);
        }
        pstmt.execute() ;
        pstmt.close();
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Attaches member distributions to a transaction, one distribution_type(member, type, amount)
   * per Distribution; an empty or null vector returns without a database call.
   */
  public void Attach_Distributions(long transaction_id,
          Calendar date_stamp, Vector distributions)
          	throws AccountingException{
     int number_of_distributions = validated_distributions(distributions);
     if (number_of_distributions < 1) return ;
     StringBuffer row_domain = new StringBuffer("distribution_list_type(distribution_type(?,?,?)") ;
     for (int i=1; i<number_of_distributions; i++) {
          row_domain.append(",distribution_type(?,?,?)") ;
     }
     row_domain.append(")") ;
     try {
        CallableStatement pstmt = connection.prepareCall(
          "BEGIN\n"
         +"Distributions.Attach_Distributions( \n"
         +"       club_id       => ?,\n"
         +"       transaction   => ?,\n"
         +"       transaction_date  => TO_DATE(?),\n"
         +"       distributions => "
         + row_domain + " );\n"
         +"END"
        );
        pstmt.setLong(1, ClubID);
        pstmt.setLong(2,transaction_id);
        pstmt.setString(3,validated_date(date_stamp));
        // Indexes 1 to 3 hold club, transaction and date; triples start at 4, so two distributions
        // fill 4 to 9.
        int pin = 4 ;
        Enumeration e = distributions.elements() ;
        while (e.hasMoreElements()) {
             Distribution dist = (Distribution) e.nextElement() ;
             pstmt.setLong(pin++,dist.member_id);
             pstmt.setInt(pin++,dist.type);
             pstmt.setDouble(pin++,dist.amount);
        }
        pstmt.execute() ;
        pstmt.close();
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Inserts an ica_cash_account row for this club and returns the id read from the select
   * scope_identity() result; names go in with null turned into "", and 0 read back throws.
   */
  public long Create_Cash_Account(String brief_name, String full_name, boolean is_petty_cash ) throws AccountingException {
	  try {
	      CallableStatement pstmt = connection.prepareCall(
	           "BEGIN\n"
	           + "insert into ica_cash_account (cca_club,cca_brief_name,cca_full_name,cca_is_petty_cash) "
		       + " values (?,?,?,?); "
		       + "select scope_identity() as id; "
	           + "END"
	       );
	      pstmt.setLong(1, ClubID);
	      pstmt.setString(2, validated_string(brief_name));
	      pstmt.setString(3, validated_string(full_name));
	      pstmt.setInt(4, boolean_to_int(is_petty_cash));
	      ResultSet rs = pstmt.executeQuery();
	      long cash_account_id=0;
	      while(rs.next()){
	       cash_account_id = rs.getLong(1);
	      }
	      if(cash_account_id==0) throw new AccountingException("Unable to get inserted account's ID.");
	      pstmt.close();
	      return cash_account_id ;
	    }catch(SQLException e){
	      throw new AccountingException(e.toString());
	    }
  }
  /**
   * Asks ClubTransaction.Create_Petty_Cash_Account to create the club's petty cash account and
   * returns its id from out parameter 1.
   */
  public long Create_Petty_Cash_Account() throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := ClubTransaction.Create_Petty_Cash_Account( \n"
            +"           club_id             => ? );\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2,ClubID);
        pstmt.execute() ;
        long account_id = pstmt.getLong(1) ;
        pstmt.close();
       return account_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Moves money between two cash accounts via ClubTransaction.Transfer_Cash; both account ids must
   * be positive, and the amount is passed unchecked.
   */
  public long Cash_Transfer( Calendar date_stamp, long from_account,
          long to_account, double amount, String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
              "BEGIN\n"
             +"? := ClubTransaction.Transfer_Cash( \n"
             +"           club_id          => ?,\n"
             +"           amount           => ?,\n"
             +"           from_account_id  => ?,\n"
             +"           to_account_id    => ?,\n"
             +"           user_remarks     => ?,\n"
             +"           date_stamp       => TO_DATE(?) );\n"
             +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setDouble(3,amount);
        pstmt.setLong(4,validated_account(from_account));
        pstmt.setLong(5,validated_account(to_account));
        pstmt.setString(6,validated_user_remarks(user_remarks));
        pstmt.setString(7,validated_date(date_stamp));
        pstmt.execute() ;
        long transfer_id = pstmt.getLong(1) ;
        pstmt.close();
        return transfer_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records an expense paid from a cash account; only distribution types 0 and 1 are accepted, and
   * any other value throws before the database is touched.
   */
  public long Expense(Calendar date, double amount,
          long cash_account, int distribution_type, boolean is_deductible,
          String user_remarks) throws AccountingException {
     switch (distribution_type) {
       case 0:
       case 1:
         break ;
       default:
         throw new AccountingException( "type "
         + distribution_type + " is invalid. ") ;
     }
     try {
        CallableStatement pstmt = connection.prepareCall(
          "BEGIN\n"
         +"? := ClubTransaction.Expense( \n"
         +"           club_id             => ?,\n"
         +"           amount              => ?,\n"
         +"           cash_account_id     => ?,\n"
         +"           distribution_scheme => ?,\n"
         +"           is_deductible       => ?,\n"
         +"           user_remarks        => ?,\n"
         +"           date_stamp          => TO_DATE(?));\n"
         +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setDouble(3,amount);
        pstmt.setLong(4,validated_account(cash_account));
        pstmt.setInt(5,distribution_type);
        pstmt.setInt(6,boolean_to_int(is_deductible));
        pstmt.setString(7,validated_user_remarks(user_remarks));
        pstmt.setString(8,validated_date(date));
        pstmt.execute() ;
        long expense_id = pstmt.getLong(1) ;
        pstmt.close();
        return expense_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records account-level income such as interest on a cash account; only income types 3, 11 and
   * 12 pass, and non_ql_dividend_income is sent as the tax_free flag.
   */
  public long Account_Income(Calendar trans_date,int income_type,boolean non_ql_dividend_income,
          double amount, long cash_account, String user_remarks )
          		throws AccountingException {
     switch (income_type) {
       case 3:
       case 11:
       case 12:
         break ;
       default:
         throw new AccountingException( "income_type "
         + income_type + " is invalid. ") ;
     }
     try {
        CallableStatement pstmt = connection.prepareCall(
          "BEGIN\n"
         +"? := ClubTransaction.Account_Income( \n"
         +"           club_id         => ?,\n"
         +"           amount          => ?,\n"
         +"           income_type     => ?,\n"
         +"           tax_free        => ?,\n"
         +"           cash_account_id => ?,\n"
         +"           user_remarks    => ?,\n"
         +"           date_stamp      => TO_DATE(?));\n"
         +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setDouble(3,amount);
        // The int income type is bound with setDouble, so 11 goes as 11.0.
        pstmt.setDouble(4,income_type);
        pstmt.setInt(5,boolean_to_int(non_ql_dividend_income));
        pstmt.setLong(6,validated_account(cash_account));
        pstmt.setString(7,validated_user_remarks(user_remarks));
        pstmt.setString(8,validated_date(trans_date));
        pstmt.execute() ;
        long income_id = pstmt.getLong(1) ;
        pstmt.close();
        return income_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a deposit into petty cash; a member id of 0 is sent as NULL, so a deposit need not
   * belong to any member.
   */
  public long Deposit_Petty_Cash( Calendar purchase_date,
      long member_id, double amount, String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := MemberTransaction.Deposit_Petty_Cash( \n"
            +"           club_id         => ?,\n"
            +"           amount          => ?,\n"
            +"           member_id       => ?,\n"
            +"           user_remarks    => ?,\n"
            +"           date_stamp      => TO_DATE(?));\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setDouble(3,amount);
        if (member_id == 0) pstmt.setNull(4,java.sql.Types.BIGINT);
        else pstmt.setLong(4,member_id);
        pstmt.setString(5,validated_user_remarks(user_remarks));
        pstmt.setString(6,validated_date(purchase_date));
        pstmt.execute() ;
        long deposit_id = pstmt.getLong(1) ;
        pstmt.close();
        return deposit_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a petty cash expense; no account id is passed, only the club, amount, remarks and
   * date.
   */
  public long Expense_Petty_Cash( Calendar purchase_date,
          double amount, String user_remarks )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := ClubTransaction.Expense_Petty_Cash( \n"
            +"           club_id         => ?,\n"
            +"           amount          => ?,\n"
            +"           user_remarks    => ?,\n"
            +"           date_stamp      => TO_DATE(?));\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setDouble(3,amount);
        pstmt.setString(4,validated_user_remarks(user_remarks));
        pstmt.setString(5,validated_date(purchase_date));
        pstmt.execute() ;
        long deposit_id = pstmt.getLong(1) ;
        pstmt.close();
        return deposit_id;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Adds a member through ClubTransaction.Add_Member and returns the new member id; first and last
   * names are bound as given, null included, and the two flags go as 1 or 0.
   */
  public long Add_New_Member(Calendar membership_date,String first_name,String last_name,
           boolean is_administrator,boolean is_active) throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := ClubTransaction.Add_Member( \n"
            +"           club_id         => ?,\n"
            +"           first_name      => ?,\n"
            +"           last_name       => ?,\n"
            +"           is_administrator=> ?,\n"
            +"           membership_date => TO_DATE(?),\n"
            +"           is_active => ?);\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setString(3,first_name);
        pstmt.setString(4,last_name);
        pstmt.setInt(5,is_administrator?1:0);
        pstmt.setString(6,validated_date(membership_date));
        pstmt.setInt(7,is_active?1:0);
        pstmt.execute() ;
        long new_member = pstmt.getLong(1) ;
        pstmt.close();
       return new_member;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  public void Add_Member_Info( long member_id, String email_address,
          String ssn, String street_line1, String street_line2,
          String city, String state, String country,
          String zipcode, String home_phone, String work_phone,
          String fax )
          		throws AccountingException {
     // keep at most the first nine digits of the SSN
     StringBuffer nine_ssn = new StringBuffer() ;
     // Only digit characters are copied and the loop stops after nine: "123-45-6789" gives
     // "123456789", "12-34" gives "1234", and a null ssn gives "".
     int ssn_len=0 ;
     if (ssn!=null) {
          for (int i = 0; ssn_len<9 && i<ssn.length(); i++) {
               char c = ssn.charAt(i) ;
               if (c>='0' && c<='9') {
                    nine_ssn.append(c) ;
                    ssn_len++ ;
               }
          }
     }
     try {
        // Updates the UserInfo row linked to the member through Member.UserInfoID; the statement
        // is not filtered by club, and a member without a linked row changes nothing and raises no
        // error.
        CallableStatement pstmt = connection.prepareCall(
             "UPDATE UserInfo\n"
            +"   SET email = ?, ssn = ?,\n"
            +"       street1 = ?, street2 = ?,\n"
            +"       city = ?, state = ?, country=?, zipcode = ?,\n"
            +"       homeph = ?, workph = ?, faxph = ?\n"
            +"  WHERE ID IN (SELECT UserInfoID FROM Member WHERE ID = ?)"
        );
        int i=1;
        // Each field is null-safe and cut to its column width by dbstring: state to 3 characters,
        // country to 2, phones to 32, e-mail to 1024.
        pstmt.setString(i++,dbstring(email_address,1024));
        pstmt.setString(i++,dbstring(nine_ssn.toString(),9));
        pstmt.setString(i++,dbstring(street_line1,64));
        pstmt.setString(i++,dbstring(street_line2,64));
        pstmt.setString(i++,dbstring(city,64));
        pstmt.setString(i++,dbstring(state,3));
        pstmt.setString(i++,dbstring(country,2));
        pstmt.setString(i++,dbstring(zipcode,64));
        pstmt.setString(i++,dbstring(home_phone,32));
        pstmt.setString(i++,dbstring(work_phone,32));
        pstmt.setString(i++,dbstring(fax,32));
        pstmt.setLong(i++,member_id);
        pstmt.execute() ;
        pstmt.close();
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Creates a login through ClubTransaction.Add_NOCA_Login. It never throws: any failure, SQL or
   * otherwise, is printed and the method returns normally, so a caller cannot tell success from
   * failure.
   */
  public void Add_NOCA_Login(String clubName,long member_id,String password){
     try {
         CallableStatement pstmt = connection.prepareCall(
               "BEGIN\n"
              +"ClubTransaction.Add_NOCA_Login( \n"
              +"  club_id   => ?,\n"
              +"  club_name => ?,\n"
              +"  member_id => ?,\n"
              +"  password  => ?);\n"
              +"END"
          );
          pstmt.setLong(1, ClubID);
          pstmt.setString(2,clubName);
          pstmt.setLong(3,member_id);
          pstmt.setString(4,password);
          pstmt.execute() ;
          pstmt.close();
      }catch(Exception e){
          System.out.println(e);
      }
  }
  /**
   * Sets a member's opening paid-in amount, earnings and units through
   * OpeningBalances.Bootstrap_Member; nothing is returned.
   */
  public void Bootstrap_Member( long member_id, double paid_in,
          double earnings, double units ) throws AccountingException {
     try {
          CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"OpeningBalances.Bootstrap_Member( \n"
            +"       club_id         => ?,\n"
            +"       user_id         => ?,\n"
            +"       paid_in         => ?,\n"
            +"       earnings        => ?,\n"
            +"       units           => ? );\n"
            +"END"
          );
          pstmt.setLong(1, ClubID);
          pstmt.setLong(2,validated_member(member_id));
          pstmt.setDouble(3,paid_in);
          pstmt.setDouble(4,earnings);
          pstmt.setDouble(5,units);
          pstmt.execute() ;
          pstmt.close();
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Sets a cash account's opening balance; unlike Cash_Open, the account id is not checked by
   * validated_account.
   */
  public void Bootstrap_Cash(long account_id, double amount ) throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"OpeningBalances.Bootstrap_Cash( \n"
            +"       club_id         => ?,\n"
            +"       account_id      => ?,\n"
            +"       balance         => ? );\n"
            +"END"
        );
        pstmt.setLong(1, ClubID);
        pstmt.setLong(2,account_id);
        pstmt.setDouble(3,amount);
        pstmt.execute() ;
        pstmt.close();
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Creates an opening tax lot with its cost basis and returns the lot id from out parameter 1; a
   * null key is sent as NULL.
   */
  public long Bootstrap_Security_Lot(Calendar lot_date,long security_id,
                 double shares_purchased, double cost_basis,
                 String tax_lot_key) throws AccountingException {
     try {
          CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := OpeningBalances.Bootstrap_Security_Lot( \n"
            +"       club_id         => ?,\n"
            +"       security_id     => ?,\n"
            +"       shares          => ?,\n"
            +"       cost_basis      => ?,\n"
            +"       lot_date        => TO_DATE(?),\n"
            +"       external_tax_lot_key => ?);\n"
            +"END");
          pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
          pstmt.setLong(2, ClubID);
          pstmt.setLong(3,validated_security(security_id));
          pstmt.setDouble(4,shares_purchased);
          pstmt.setDouble(5,cost_basis);
          pstmt.setString(6,validated_date(lot_date));
          if (tax_lot_key==null) pstmt.setNull(7,java.sql.Types.VARCHAR);
          else pstmt.setString(7,tax_lot_key);
          pstmt.execute() ;
          long lot_id = pstmt.getLong(1) ;
          pstmt.close();
          return lot_id;
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Starts the opening-balance accounting for this club and returns the transaction id the
   * procedure writes into its transaction_id argument.
   */
  public long Bootstrap_Accounting(Calendar trans_date, String trans_note )
          throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"OpeningBalances.Bootstrap_Accounting( \n"
            +"       club_id         => ?,\n"
            +"       date_stamp      => TO_DATE(?),\n"
            +"       transaction_id  => ?,\n"
            +"       user_remarks     => ? );\n"
            +"END"
        );
        pstmt.registerOutParameter(3, java.sql.Types.BIGINT);
        pstmt.setLong(1, ClubID);
        pstmt.setString(2, validated_date(trans_date));
        // Index 3 is both registered for output and given NULL, so it is sent as an in-out
        // argument that starts empty; the id is read back from the same index.
        pstmt.setNull(3,java.sql.Types.NUMERIC);
        pstmt.setString(4,validated_user_remarks(trans_note));
        pstmt.execute() ;
        long transaction_id = pstmt.getLong(3) ;
        pstmt.close();
        return transaction_id;
    }catch(SQLException e){
       throw new AccountingException(e.toString());
    }
  }
  /**
   * Stores the pair of an external key and an internal value for this club under an application
   * name and key type via ExternalKey.Set_Key.
   */
  public void Set_External_Key( String external_db,
          int external_key_type, String external_key,
          long internal_value ) throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"ExternalKey.Set_Key(\n"
            +"  club_id => ?,\n"
            +"  application => ?,\n"
            +"  type => ?,\n"
            +"  key => ?,\n"
            +"  value => ? );\n"
            +"END"
        );
        pstmt.setLong(1, ClubID);
        pstmt.setString(2, external_db);
        pstmt.setInt(3, external_key_type);
        pstmt.setString(4, external_key);
        pstmt.setLong(5, internal_value);
        pstmt.execute() ;
        pstmt.close();
     }catch(SQLException e){
       throw new AccountingException(e.toString());
     }
  }
  /**
   * Reads the internal value stored for an external key through ExternalKey.Get_Value, the reverse
   * of Get_Key_From_Val.
   */
  public long Get_Val_From_Key( String external_db,
          int external_key_type, String external_key )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := ExternalKey.Get_Value(\n"
            +"  club_id => ?,\n"
            +"  application => ?,\n"
            +"  type => ?\n"
            +",  key => ?);\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
        pstmt.setLong(2, ClubID);
        pstmt.setString(3, external_db);
        pstmt.setInt(4, external_key_type);
        pstmt.setString(5, external_key);
        pstmt.execute() ;
        long internal_value = pstmt.getLong(1) ;
        pstmt.close();
       return internal_value;
    }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Reads the external key text stored for an internal value through ExternalKey.Get_Key; the
   * result comes back through a VARCHAR out parameter.
   */
  public String Get_Key_From_Val( String external_db,
          int external_key_type, long internal_value )
          		throws AccountingException {
     try {
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := ExternalKey.Get_Key(\n"
            +"  club_id => ?,\n"
            +"  application => ?,\n"
            +"  type => ?,\n"
            +"  value => ?);\n"
            +"END"
        );
        pstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
        pstmt.setLong(2, ClubID);
        pstmt.setString(3, external_db);
        pstmt.setInt(4, external_key_type);
        pstmt.setLong(5, internal_value);
        pstmt.execute() ;
        String external_key = pstmt.getString(1) ;
        pstmt.close();
       return external_key;
     }catch(SQLException e){
      throw new AccountingException(e.toString());
     }
  }
  /**
   * Records a member's opening position as a dated transaction through OpeningBalances.Member_Open
   * and returns its id.
   */
  public long Member_Open( Calendar trans_date, long member_id,
          double paid_in, double earnings, double units,
          String trans_note ) throws AccountingException {
     try {
         CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := OpeningBalances.Member_Open( \n"
            +"       club_id         => ?,\n"
            +"       member_id       => ?,\n"
            +"       paid_in         => ?,\n"
            +"       earnings        => ?,\n"
            +"       units           => ?,\n"
            +"       user_remarks    => ?,\n"
            +"       date_stamp      => TO_DATE(?) );\n"
            +"END"
          );
          pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
          pstmt.setLong(2, ClubID);
          pstmt.setLong(3,validated_member(member_id));
          pstmt.setDouble(4,paid_in);
          pstmt.setDouble(5,earnings);
          pstmt.setDouble(6,units);
          pstmt.setString(7,validated_user_remarks(trans_note));
          pstmt.setString(8,validated_date(trans_date));
          pstmt.execute() ;
          long open_id = pstmt.getLong(1) ;
          pstmt.close();
          return open_id;
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Opens a tax lot as a dated transaction; lot_date is the lot's own date, while trans_date dates
   * the transaction, and both are sent as TO_DATE text.
   */
  public long Security_Lot_Open( Calendar trans_date, Calendar lot_date,
          long security_id, double shares_purchased, double cost_basis,
          String trans_note, String tax_lot_key ) throws AccountingException {
     try {
         CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := OpeningBalances.Security_Lot_Open( \n"
            +"       club_id         => ?,\n"
            +"       security_id     => ?,\n"
            +"       shares          => ?,\n"
            +"       cost_basis      => ?,\n"
            +"       lot_date        => TO_DATE(?),\n"
            +"       user_remarks    => ?,\n"
            +"       external_tax_lot_key => ?,\n"
            +"       date_stamp      => TO_DATE(?) );\n"
            +"END"
          );
          pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
          pstmt.setLong(2, ClubID);
          pstmt.setLong(3,validated_security(security_id));
          pstmt.setDouble(4,shares_purchased);
          pstmt.setDouble(5,cost_basis);
          pstmt.setString(6,validated_date(lot_date));
          pstmt.setString(7,validated_user_remarks(trans_note));
          if (tax_lot_key==null) pstmt.setNull(8,java.sql.Types.VARCHAR);
          else pstmt.setString(8,tax_lot_key);
          pstmt.setString(9,validated_date(trans_date));
          pstmt.execute() ;
          long lot_id = pstmt.getLong(1) ;
          pstmt.close();
          return lot_id;
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Records a cash account's opening balance as a dated transaction; the account id must be
   * positive.
   */
  public long Cash_Open( Calendar trans_date, long account_id,
          double amount, String trans_note ) throws AccountingException {
     try {
          CallableStatement pstmt = connection.prepareCall(
             "BEGIN\n"
            +"? := OpeningBalances.Cash_Open( \n"
            +"       club_id         => ?,\n"
            +"       account_id      => ?,\n"
            +"       balance         => ?,\n"
            +"       user_remarks    => ?,\n"
            +"       date_stamp      => TO_DATE(?) );\n"
            +"END"
          );
          pstmt.registerOutParameter(1, java.sql.Types.BIGINT);
          pstmt.setLong(2, ClubID);
          pstmt.setLong(3,validated_account(account_id));
          pstmt.setDouble(4,amount);
          pstmt.setString(5,validated_user_remarks(trans_note));
          pstmt.setString(6,validated_date(trans_date));
          pstmt.execute() ;
          long transaction_id = pstmt.getLong(1) ;
          pstmt.close();
          return transaction_id;
      }catch(SQLException e){
        throw new AccountingException(e.toString());
      }
  }
  /**
   * Counts Member rows with this club and id; true when at least one exists.
   */
  public boolean memberExists(long external_member_id) throws AccountingException {
     try {
       PreparedStatement pstmt = connection.prepareStatement(
              "SELECT COUNT(*) AS \"Count\" FROM Member WHERE ClubID = ? AND ID = ?");
       pstmt.setLong(1,ClubID);
       pstmt.setLong(2,external_member_id);
       pstmt.execute();
       ResultSet rs = pstmt.getResultSet();
       rs.next();
       int n = rs.getInt(1);
       rs.close();
       pstmt.close();
       return n!=0;
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * A security counts when its row has no club, shared by all clubs, or belongs to this club.
   */
  public boolean securityExists(long external_security_id) throws AccountingException {
     try {
       CallableStatement pstmt = connection.prepareCall(
              "SELECT COUNT(*) AS \"Count\" FROM Security WHERE ID = ? AND (Club IS NULL OR Club = ?)");
       pstmt.setLong(1,external_security_id);
       pstmt.setLong(2,ClubID);
       pstmt.execute();
       ResultSet rs = pstmt.getResultSet();
       rs.next();
       int n = rs.getInt(1);
       rs.close();
       pstmt.close();
       return n!=0;
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * A later call with the same external id replaces the earlier mapping.
   */
  public void mapLot(long external_lot_id, long local_lot_id){
     lotMap.put(new Long(external_lot_id),new Long(local_lot_id));
  }
  /**
   * Builds the external lot key from the club prefix and the id: club 42 and lot 7 give "42-7".
   */
  public String localizeExternalLot(long external_lot_id){
     return lotPrefix+Long.toString(external_lot_id);
  }
  /**
   * An unmapped id makes the map return null and the unboxing throws NullPointerException; after
   * close or abort the map is null and this throws too.
   */
  public long localizeLot(long external_lot_id){
     return ((Long)lotMap.get(new Long(external_lot_id))).longValue();
  }
  /**
   * Records which local security id stands for an external one; a repeat call overwrites the
   * earlier value.
   */
  public void mapSecurity(long external_security_id, long local_security_id){
     securityMap.put(new Long(external_security_id),new Long(local_security_id));
  }
  /**
   * Throws NullPointerException for an id never passed to mapSecurity, and after close or abort.
   */
  public long localizeSecurity(long external_security_id){
     return ((Long)securityMap.get(new Long(external_security_id))).longValue();
  }
  /**
   * Records which local member id stands for an external one; a repeat call overwrites the earlier
   * value.
   */
  public void mapMember(long external_member_id, long local_member_id){
     memberMap.put(new Long(external_member_id),new Long(local_member_id));
  }
  /**
   * External id 0 maps to 0 without a lookup; any other unmapped id throws NullPointerException.
   */
  public long localizeMember(long external_member_id){
     if(external_member_id==0) return 0;
     return ((Long)memberMap.get(new Long(external_member_id))).longValue();
  }
  /**
   * Counts TAccount rows with this club and id; true when at least one exists.
   */
  public boolean accountExists(long account_id) throws AccountingException {
     try {
       CallableStatement pstmt = connection.prepareCall(
              "SELECT COUNT(*) AS \"Count\" FROM TAccount WHERE Club = ? AND ID = ?");
       pstmt.setLong(1,ClubID);
       pstmt.setLong(2,account_id);
       pstmt.execute();
       ResultSet rs = pstmt.getResultSet();
       rs.next();
       int n = rs.getInt(1);
       rs.close();
       pstmt.close();
       return n!=0;
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Records which local account id stands for an external one; a repeat call overwrites the
   * earlier value.
   */
  public void mapAccount(long external_account_id, long local_account_id){
     accountMap.put(new Long(external_account_id),new Long(local_account_id));
  }
  /**
   * External id 0 maps to 0 without a lookup; any other unmapped id throws NullPointerException.
   */
  public long localizeAccount(long external_account_id){
     if(external_account_id==0) return 0;
     return ((Long)accountMap.get(new Long(external_account_id))).longValue();
  }
  /**
   * An id that already exists in TAccount for this club is mapped to itself and returned;
   * otherwise a new cash account is created with the given names and the external id is mapped to
   * the new one.
   */
  public long addAccount(long external_account_id,String brief_name,String full_name,boolean is_petty_cash)
          		throws AccountingException{
     if(accountExists(external_account_id)){
        mapAccount(external_account_id, external_account_id);
          	return external_account_id;
     }
     long local_account_id=Create_Cash_Account(brief_name, full_name, is_petty_cash);
     mapAccount(external_account_id, local_account_id);
     return local_account_id;
  }
  /**
   * Returns the TaxLot of the first SecurityLedger row for this club and transaction, as used
   * after a purchase to find the lot it created.
   */
  public long getTransactionsLot(long transaction) throws AccountingException {
    try{
       CallableStatement pstmt=connection.prepareCall(
         "SELECT TaxLot AS \"Lot\" FROM SecurityLedger WHERE Club = ? AND Transaction = ?"
       );
       pstmt.setLong(1,ClubID);
       pstmt.setLong(2,transaction);
       pstmt.execute();
       ResultSet rs = pstmt.getResultSet();
       rs.next();
       long lot = rs.getLong(1);
       rs.close();
       pstmt.close();
       return lot;
    }catch(SQLException e){
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Looks up an existing CRM person id matching the member within the club's CRM group, or returns
   * 0. The group comes from OCA_CLUB.ocl_sos_group; then crm_find_person is called with first
   * name, last name and group plus each non-empty optional field. Every optional field must be
   * non-null, since length() is called on each.
   */
  public long Get_Person_From_ICLUB(CMember Member) throws AccountingException {
     try {
       //*********Get group
       CallableStatement pstmt = connection.prepareCall(
                "SELECT ocl_sos_group AS ID "
               +" FROM  "+db_name("OCA")+"OCA_CLUB "
               +" WHERE (ocl_id = ?)"
          );
          pstmt.setLong(1, ClubID);
          ResultSet rs = pstmt.executeQuery();
          // The loop keeps the last row read; a club without an OCA_CLUB row leaves the group id
          // as 0.
          long ICLUB_GROUPID=0;
          while(rs.next()){
            ICLUB_GROUPID = rs.getLong(1);
          }
          //*********Find Person
          pstmt.close();
          // Each optional field adds its named argument only when non-empty, and the binding below
          // follows the same conditions in the same order so placeholder indexes line up.
          pstmt = connection.prepareCall(
             "BEGIN                                      \n"
            +" DECLARE @pid int;                         \n"
            +" execute "+db_name("ICLUB")+"crm_find_person    \n"
            +" @prs_first_name=?,                       \n"
            +" @prs_last_name=?,                        \n"
            +" @grp_id=?,                               \n"
            +(Member.Email.length()>0?" @prs_email=?,     \n":"")
            +(Member.Ssn.length()>0?  "   @prs_ssn=?,       \n":"")
            +(Member.City.length()>0? "  @prs_city=?,      \n":"")
            +(Member.State.length()>0?" @prs_state=?,     \n":"")
            +(Member.Zip.length()>0?"   @prs_zip=?,       \n":"")
            +(Member.Address1.length()>0?" @prs_street1=?,\n":"")
            +(Member.Address2.length()>0?" @prs_street2=?,\n":"")
            +" @person_id=@pid output;                   \n"
            +" select @pid as ID;                        \n"
            +"END                                      \n"
          );
          int i=1;
          pstmt.setString(i++, Member.FirstName);
          pstmt.setString(i++, Member.LastName);
		  pstmt.setLong(i++, ICLUB_GROUPID);
		  if(Member.Email.length()>0)		pstmt.setString(i++, Member.Email);
		  if(Member.Ssn.length()>0)			pstmt.setString(i++, Member.Ssn);
		  if(Member.City.length()>0)		pstmt.setString(i++, Member.City);
		  if(Member.State.length()>0)		pstmt.setString(i++, Member.State);
		  if(Member.Zip.length()>0)			pstmt.setString(i++, Member.Zip);
		  if(Member.Address1.length()>0)	pstmt.setString(i++, Member.Address1);
		  if(Member.Address2.length()>0)	pstmt.setString(i++, Member.Address2);
		  // Indexes 1 to 3 are the names and group, so i still equal to 4 means no optional field
		  // was given; the search is skipped and 0 returned, so names alone never match.
		  if(i<=4){
		    pstmt.close();
		  	return 0;
		  }
          rs = pstmt.executeQuery();
          long pid=0;
          while(rs.next()){
            // A row whose value cannot be read as a long is ignored, leaving pid at its previous
            // value, 0 when no row gives an id.
            try{
              pid = rs.getLong(1);
            }catch(Exception e){
            }
          }
          pstmt.close();
          return pid;
       }catch(SQLException e){
         throw new AccountingException(e.toString());
       }
  }
  /**
   * Creates a CRM person for the member and returns the new person id, then sets the address and
   * phone numbers when they are complete. Incomplete or rejected address and phone data do not
   * throw; the raw values go into errors under keys such as "City_" plus the person id.
   */
  public long Add_Person_To_ICLUB(CMember Member, boolean update_ssn,
                  					HashMap errors) throws AccountingException {
     // An empty country becomes "us" before anything else, so the country is never empty at the
     // address check below.
     if(Member.Country.length()==0) Member.Country="us";
     try{
     	Member.Email = Member.Email.replaceAll(" ","");
     	if(Member.Email.length()>0){
   	  		if( Member.Email.indexOf("@")<0 ||
   	  			Member.Email.lastIndexOf(".")<Member.Email.indexOf("@")){
     	  		Member.Email="";
     	  	}
     	}
     	// The names pass through CUtils.replace with a double-space and a single-space argument
     	// before being checked for emptiness.
     	Member.FirstName=CUtils.replace(Member.FirstName,"  "," ");
     	Member.LastName=CUtils.replace(Member.LastName,"  "," ");
     	// An empty first name becomes "Member" and an empty last name becomes the member's Id as
     	// text, so crm_modify_person always gets both names.
     	if(Member.FirstName.length()==0) Member.FirstName="Member";
     	if(Member.LastName.length()==0) Member.LastName=""+Member.Id;
     	// The SSN is sent only when, after CUtils.replace with "-" and "", it is exactly nine
     	// characters long and update_ssn is true.
     	String ssn=CUtils.replace(Member.Ssn,"-","");
     	// Describes the person in UploadError before the insert, so a failure here leaves this
     	// text for the caller to report.
     	UploadError="Person: "+Member.FirstName+" "+Member.LastName+", Email= "+Member.Email+", SSN="+ssn;
        CallableStatement pstmt = connection.prepareCall(
             "BEGIN  \n"
            +" DECLARE @pid int, @now datetime;          \n"
            +" select @now = GETDATE();                 \n"
            +" execute "+db_name("ICLUB")+"crm_modify_person  \n"
            +"         @prs_id=@pid output,             \n"
            +"         @update_app=16,                  \n"
            +"         @prs_first_name=?,               \n"
            +"         @prs_last_name=?,                \n"
            +"         @prs_verticals=1,                \n"
            +(Member.Email.length()>0?" @prs_email=?,     \n":"")
            +(ssn.length()==9 && update_ssn?"   @prs_ssn=?,       \n":"")
            +"         @update_by=?,                    \n"
            +"         @update_date=@now;               \n"
            +" select @pid as idd;                      \n"
            +"END                                      \n"
          );
          // Binding follows the same e-mail and SSN conditions as the text above, so placeholder
          // indexes line up; update_by comes from setUpdateBy.
          int i=1;
          pstmt.setString(i++, Member.FirstName);
          pstmt.setString(i++, Member.LastName);
		  if(Member.Email.length()>0) pstmt.setString(i++, Member.Email);
 		  if(ssn.length()==9 && update_ssn)	pstmt.setString(i++, ssn);
		  pstmt.setLong(i++, update_by);
          ResultSet rs = pstmt.executeQuery();
          long pid=0;
          while(rs.next()){
            try{
              pid = rs.getLong(1);
            }catch(Exception e){
            }
          }
          pstmt.close();
          // A missing id from crm_modify_person is treated as a failed insert and throws, so the
          // address and phone steps never run without a person id.
          if(pid==0){
            throw new AccountingException("crm_modify_person: unable to insert person into the ICLUB database.");
          }
          //***********************************************************
          //***** Insert address info
          //***********************************************************
          UploadError="";
          // Address fields pass through CUtils.replace with double and single space arguments
          // before the completeness check.
          Member.Address1=CUtils.replace(Member.Address1,"  "," ");
          Member.Address2=CUtils.replace(Member.Address2,"  "," ");
          Member.City=CUtils.replace(Member.City,"  "," ");
          Member.State=CUtils.replace(Member.State,"  "," ");
          Member.Zip=CUtils.replace(Member.Zip,"  "," ");
          if( Member.Address1.length()>0 && Member.City.length()>0 &&
          	  Member.State.length()>0    && Member.Country.length()>0 &&
          	  Member.Zip.length()>0 ){
	          pstmt = connection.prepareCall(
	             "BEGIN  \n"
	            +" DECLARE @now datetime;                    \n"
	            +" select @now = GETDATE();                 \n"
	            +" execute "+db_name("ICLUB")+"crm_modify_person  \n"
	            +"         @prs_id=?,                      \n"
	            +"         @update_app=16,                  \n"
	            +"         @prs_street1=?,                  \n"
	            +(Member.Address2.length()>0?"@prs_street2=?, \n":"")
	            +"         @prs_city=?,                     \n"
	            +"         @prs_state=?,                    \n"
	            +"         @prs_zip=?,                      \n"
	            +"         @prs_country=?,                  \n"
	            +"         @update_by=?,                    \n"
	            +"         @update_date=@now;               \n"
	            +"END                                      \n"
	          );
	          i=1;
	          pstmt.setLong(i++, pid);
	          pstmt.setString(i++, Member.Address1);
	          if(Member.Address2.length()>0)pstmt.setString(i++, Member.Address2);
	          pstmt.setString(i++, Member.City);
	          pstmt.setString(i++, Member.State);
	          pstmt.setString(i++, Member.Zip);
	          // A two-character country is sent in lower case and anything else is sent as "us".
	          pstmt.setString(i++, Member.Country.length()==2?Member.Country.toLowerCase():"us");
	          pstmt.setLong(i++, update_by);
	          // A failed address update is not rethrown: the submitted fields are put into errors
	          // and the person id is still returned.
	          try{
	          	pstmt.execute();
	          }catch(Exception e){
	          		  errors.put("Address1_"+pid,Member.Address1);
	          		  errors.put("Address2_"+pid,Member.Address2);
	          		  errors.put("City_"+pid,Member.City);
	          		  errors.put("State_"+pid,Member.State);
	          		  errors.put("Zip_"+pid,Member.Zip);
	          		  errors.put("Country_"+pid,Member.Country);
	          }finally{
	            pstmt.close();
	          }
          }else if(Member.Address1.length()>0 || Member.City.length()>0 ||
          	  	Member.State.length()>0    || Member.Zip.length()>0){
			// Some address fields were given but not all required ones, so nothing is written and
			// the fields are reported through errors instead.
			errors.put("Address1_"+pid,Member.Address1);
			errors.put("Address2_"+pid,Member.Address2);
			errors.put("City_"+pid,Member.City);
			errors.put("State_"+pid,Member.State);
			errors.put("Zip_"+pid,Member.Zip);
			errors.put("Country_"+pid,Member.Country);
          }
          // Each phone number passes through a chain of CUtils.replace calls targeting spaces,
          // dashes, parentheses, slashes and plus signs, and only a result of exactly ten
          // characters is written.
          String HomePhone =  CUtils.replace(
          					  CUtils.replace(
              				  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(Member.HomePhone," ",""),
          		  		  	  "-",""),
          		  		  	  "(",""),
          		  		  	  "/",""),
          		  		  	  ")",""),
          		  		  	  " ",""),
          		  		  	  "+","");
          String WorkPhone =  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(
          		  		  	  CUtils.replace(Member.WorkPhone," ",""),
          		  		  	  "-",""),
          		  		  	  ")",""),
          		  		  	  "/",""),
          		  		  	  "(",""),
          		  		  	  " ",""),
          		  		  	  "+","");
          // When neither cleaned number has ten characters, the raw values go into errors if
          // either was given, and no phone update runs; otherwise only the ten-character numbers
          // are sent.
          if(HomePhone.length()!=10 && WorkPhone.length()!=10){
			if(HomePhone.length()>0 || WorkPhone.length()>0){
				errors.put("HomePhone_"+pid,Member.HomePhone);
				errors.put("WorkPhone_"+pid,Member.WorkPhone);
			}
          }else{
          	pstmt = connection.prepareCall(
          	 "BEGIN  \n"
          	+" DECLARE @now datetime;                    \n"
          	+" select @now = GETDATE();                 \n"
          	+" execute "+db_name("ICLUB")+"crm_modify_person  \n"
          	+"         @prs_id=?,                      \n"
          	+"         @update_app=16,                  \n"
          	+(HomePhone.length()==10 ?"@prs_home_ph=?,  \n":"")
          	+(WorkPhone.length()==10 ?"@prs_work_ph=?,  \n":"")
          	+"         @update_by=?,                    \n"
			+"         @update_date=@now;               \n"
          	+"END                                      \n"
          	);
          	// Indexes restart at 1 for this statement, and each number's placeholder exists only
          	// under the same ten-character test used to build the text.
          	i=1;
          	HomePhone = CUtils.replace(CUtils.replace(CUtils.replace(HomePhone,"-",""),"(",""),")","");
          	WorkPhone = CUtils.replace(CUtils.replace(CUtils.replace(WorkPhone,"-",""),"(",""),")","");
          	pstmt.setLong(i++, pid);
          	if(HomePhone.length()==10)pstmt.setString(i++,HomePhone);
          	if(WorkPhone.length()==10)pstmt.setString(i++,WorkPhone);
          	pstmt.setLong(i++, update_by);
          	// A failed phone update is recorded in errors with the raw numbers and does not stop
          	// the method.
          	try{
          		pstmt.execute();
          	}catch(Exception e){
					errors.put("HomePhone_"+pid,Member.HomePhone);
					errors.put("WorkPhone_"+pid,Member.WorkPhone);
          	}finally{
          		pstmt.close();
          	}
          }
          return pid;
       }catch(SQLException e){
         throw new AccountingException(e.toString());
       }
  }
  /**
   * Finds this club's ICA member id for a CRM person by joining OCA_MEMBER, CRM_PERSON and
   * ICA_MEMBER across the databases named by db_name; returns 0 when there is no match, and the
   * last row when several match.
   */
  public long Get_Member_From_ICLUB(long person_id) throws AccountingException {
     try {
       CallableStatement pstmt = connection.prepareCall(
                "SELECT IM.cmb_id AS ID "
               +" FROM  "+db_name("OCA")+"OCA_MEMBER OM INNER JOIN "
               +"       "+db_name("ICLUB")+"CRM_PERSON CP ON OM.omr_sos_person = CP.prs_id INNER JOIN "
               +"       "+db_name("ICA")+"ICA_MEMBER IM ON OM.omr_club = IM.cmb_club AND OM.omr_id = IM.cmb_id "
               +" WHERE (CP.prs_id = ?) AND (IM.cmb_club = ?)"
          );
          pstmt.setLong(1, person_id);
          pstmt.setLong(2, ClubID);
          ResultSet rs = pstmt.executeQuery();
          long ICLUB_MEMBERID=0;
          while(rs.next()){
            ICLUB_MEMBERID = rs.getLong(1);
          }
          pstmt.close();
          return ICLUB_MEMBERID;
       }catch(SQLException e){
         throw new AccountingException(e.toString());
       }
  }
  /**
   * Makes a CRM person a member of this club in three systems: the CRM group membership through
   * crm_member_add, a new ICA_MEMBER row, and an OCA_MEMBER row linking the club, that ICA member
   * id, the group and the person. It returns the ICA member id, and all the inserts stay in the
   * open transaction.
   */
  public long Add_Member_To_ICLUB(long person_id, boolean removed) throws AccountingException {
     try {
       //*********Get group
       CallableStatement pstmt = connection.prepareCall(
                "SELECT ocl_sos_group AS ID "
               +" FROM  "+db_name("OCA")+"OCA_CLUB "
               +" WHERE (ocl_id = ?)"
          );
          pstmt.setLong(1, ClubID);
          ResultSet rs = pstmt.executeQuery();
          long ICLUB_GROUPID=0;
          while(rs.next()){
            ICLUB_GROUPID = rs.getLong(1);
          }
          pstmt.close();
          //*********Add member to the ICLUB Member table
            pstmt = connection.prepareCall(
                 "BEGIN  \n"
                +" DECLARE @mid int;                         \n"
                +" execute "+db_name("ICLUB")+"crm_member_add     \n"
                +"         @mbr_id=@mid output,             \n"
                +"         @mbr_person=?,                   \n"
                +"         @mbr_group=?,                    \n"
                +"         @mbr_removed=?,                  \n"
                +"         @by=?,                           \n"
                +"         @app=16;                         \n"
                +" select @mid as idd;                      \n"
                +"END                                      \n"
            );
            pstmt.setLong(1, person_id);
            pstmt.setLong(2, ICLUB_GROUPID);
            // The removed flag is sent as a single byte, 1 or 0.
            pstmt.setByte(3, removed?(byte)1:(byte)0);
            pstmt.setLong(4, update_by);
            rs = pstmt.executeQuery();
            long ICLUB_MEMBERID=0;
            while(rs.next()){
              ICLUB_MEMBERID = rs.getLong(1);
            }
            pstmt.close();
          //*********Add member to the ICLUB Accounting table
			   pstmt = connection.prepareCall(
				"BEGIN                                               \n"
           +" INSERT INTO "+db_name("ICA")+"ICA_MEMBER(cmb_club) VALUES(?); \n"
           +" select scope_identity();                                \n"
		   +"END                                                     \n"
              );
      // ICLUB_MEMBERID is reset and then filled from this insert's scope_identity(), so the id
      // read from crm_member_add is replaced and the ICA_MEMBER id is the one mapped and returned.
      pstmt.setLong(1,ClubID);
		  rs = pstmt.executeQuery();
      ICLUB_MEMBERID=0;
		  while(rs.next()){
				ICLUB_MEMBERID = rs.getLong(1);
			}
			pstmt.close();
      // No id from the ICA_MEMBER insert throws before the OCA_MEMBER mapping row is written.
      if(ICLUB_MEMBERID==0){
			  throw new AccountingException("INSERT INTO "+db_name("ICA")+"ICA_MEMBER: Unable to insert.");
      }
          //*********Create a map
         pstmt = connection.prepareCall(
                   "BEGIN                                \n"
                  +" INSERT INTO "+db_name("OCA")+"OCA_MEMBER \n"
                  +"   (omr_club,omr_id,omr_sos_group,   \n"
		          +"    omr_sos_person,omr_permissions"
		          +(removed?",omr_removed_at":"")+")  \n"
    		  +" VALUES(?,?,?,?,0"+(removed?",getdate()":"")+");                  \n"
                  +"END                                 \n"
                     );
         // The mapping row uses the new ICA member id as omr_id, with permissions 0; a removed
         // member also gets omr_removed_at set to the server's current time.
         pstmt.setLong(1, ClubID);
         pstmt.setLong(2, ICLUB_MEMBERID);
         pstmt.setLong(3, ICLUB_GROUPID);
         pstmt.setLong(4, person_id);
         pstmt.execute();
         pstmt.close();
        return ICLUB_MEMBERID;
       }catch(SQLException e){
         e.printStackTrace();
         throw new AccountingException(e.toString());
       }
  }
  /**
   * Returns the physical database name for an application from DBA_SCHEMA with ".." appended, for
   * use as the prefix in names such as "X..OCA_CLUB". Results are cached per application; a name
   * not found throws and is not cached, so the next call queries again.
   */
  public String db_name(String application) throws AccountingException{
    if(db_name.containsKey(application)) return (String)db_name.get(application);
	  try {
      CallableStatement pstmt = connection.prepareCall(
              "SELECT dbs_phys_name AS name "
			  +" FROM DBA_SCHEMA "
              +" WHERE (dbs_name = ?)"
      );
      pstmt.setString(1, application);
      ResultSet rs = pstmt.executeQuery();
   	  while(rs.next()){
	    // When several rows match, each overwrites the cached value, so the last row read wins.
	    db_name.put(application,rs.getString(1)+"..");
      }
      pstmt.close();
      if(!db_name.containsKey(application)){
        throw new AccountingException("Unable to find database name for "+application+".");
      }
      return (String)db_name.get(application);
    }catch(SQLException e){
      e.printStackTrace();
      throw new AccountingException(e.toString());
    }
  }
  /**
   * Sets the id sent as the updater to the CRM procedures; it must be called before
   * Add_Person_To_ICLUB or Add_Member_To_ICLUB, which otherwise send 0.
   */
  public void setUpdateBy(long id){
    update_by=id;
  }
}
