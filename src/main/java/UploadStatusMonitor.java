/*
 * Declares the callbacks an upload processor uses to report progress, errors and its end state,
 * plus the phase codes it reports, in steps of ten with write sub-steps between. Every callback
 * may throw AccountingException.
 */
import java.util.HashMap;

public interface UploadStatusMonitor
{
	public static final int FILE_READ_PHASE = 10;
	public static final int CLEAR_OLD_TRANSACTION_PHASE = 20;
	public static final int MEMBER_IMPORT_PHASE = 30;
	public static final int ACCOUNT_IMPORT_PHASE = 40;
	public static final int VALUATION_IMPORT_PHASE = 50;
	public static final int VALUATION_IMPORT_PHASE_WRITE = 55;
	public static final int TRANSACTION_IMPORT_PHASE = 60;
	public static final int TRANSACTION_IMPORT_PHASE_WRITE = 66;


	public void update (int phase, long current, long total) throws AccountingException;
	public void update (HashMap h) throws AccountingException;
	public void update (String uploadError) throws AccountingException;
	public void succeeded() throws AccountingException;
	public void failed() throws AccountingException;
}
