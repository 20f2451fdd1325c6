import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * A NetworkComponent exposes commands so that they can be executed remotely
 * over a line-based socket protocol.
 * Values are sent as strings, using a simple marshalling scheme.
 * Usage: subclass NetworkComponent, implement executeCommand, instantiate one
 * in your main and call startDaemon to start the server.
 */

public abstract class NetworkComponent extends Thread {
	/**
	 * The accept timeout doubles as the pulse for the pulse monitor, so it
	 * must stay shorter than PULSE_MONITOR_INTERVAL.
	 */
	static final int PULSE_INTERVAL = 9 * 1000;
	static final int PULSE_MONITOR_INTERVAL = 10 * 1000;
	static final int MAX_SKIPPED_PULSES = 10;
	/**
	 * Marshaller constants
	 */
	static final char STRING   = 's';
	static final char BOOLEAN  = 'b';
	static final char INTEGER  = 'i';
	static final char LONG     = 'l';
	static final char FLOAT    = 'f';
	static final char DOUBLE   = 'd';
	static final char DATETIME = 't';
	static final char ARRAY    = 'a';
	static final char HASH     = 'h'; // hash is semantically equivalent to pascal "record" or C "struct"
	static final char NULL     = '0';
	static final char ERROR    = 'e';
	static final char SEPARATOR = ';'; // an empty field marks an array/hash terminator
	/* Escapes inside string and error values:
	 * NUL -> \0	newline -> \n	carriage return -> \r	; -> \s	\ -> \\
	 */

	private static class PulseMonitorThread extends Thread {
		private boolean done = false,
			pulsed = false;
		private int skipped = 0; // skipped consecutive pulses
		public PulseMonitorThread() {
			start();
		}
		public void run() {
			System.err.println("pulse monitor: started");
			for (;;) {
				try {
					java.lang.Thread.sleep(PULSE_MONITOR_INTERVAL);
				} catch (InterruptedException e) {
					// ignore
				}
				synchronized (this) {
					if (done)
						break;
					if (pulsed) {
						if (skipped != 0) {
							System.err.println("pulse monitor: pulse resumed");
							skipped = 0;
						}
					} else {
						skipped++;
						if (skipped >= MAX_SKIPPED_PULSES) {
							System.err.println("pulse monitor: skipped " +
								skipped + " consecutive beats; summary shutdown");
							try {
								System.exit(169);
							} catch (SecurityException e) {
								// ignore
							}
						} else
							System.err.println("pulse monitor: skipped a beat; " +
								(MAX_SKIPPED_PULSES - skipped) + " left " +
								"before summary shutdown");
					}
					pulsed = false;
				}
			}
			System.err.println("pulse monitor: stopped");
		}
		public synchronized void pulse() {
			pulsed = true;
		}
		public synchronized void shutdown() {
			done = true;
			interrupt();
			boolean joined = false;
			while (!joined) {
				try {
					join();
					joined = true;
				} catch (InterruptedException e) {
					// retry
				}
			}
		}
	}

	private static class NetworkComponentException extends Exception {
		private final NetworkComponent owner;
		public NetworkComponentException(NetworkComponent n) {
			owner = n;
		}
		public NetworkComponentException(NetworkComponent n, String s) {
			super(s);
			owner = n;
			System.err.println(s);
		}
		public String toString() {
			return getMessage();
		}
	}
	
	private long nextConnectionSerialNumber = 0,
		connectionSerialNumber = -1,
		requestSerialNumber = -1;

	/**
	 * Execute the named command taking the specified arguments.
	 * The return value is marshalled and sent back to the caller; a thrown
	 * exception is sent back as a MarshalledError and ends the connection.
	 * @param s     The command name.
	 * @param v     The command's arguments, in a vector, already unmarshalled.
	 * @return      The command's return value.
	 */
	public abstract Object executeCommand(String s, Vector v)
		throws Exception;

	private int kidCount = 0;
	/* Kid manipulation is synchronized because it occurs from independent connection
	 * threads; the entire object is locked.
	 */
	synchronized public int activeConnectionCount() { return kidCount; }
	synchronized private void kidStarted(NetworkComponent n) { kidCount++; }
	synchronized private void kidFinished(NetworkComponent n) { kidCount--; }

	private Socket MySocket;
	private NetworkComponent parent;

	public NetworkComponent() {
	}

	/** Start accepting connections on the specified port.
	*/
	public void startDaemon(int port) throws BindException {
		startDaemon(port, null);
	}
	public void startDaemon(int port, String hostname) {
		PulseMonitorThread pm_t = null;
		for (;;) {
			ServerSocket s = null;
			try {
				if (hostname == null)
					s = new ServerSocket(port);
				else {
					int backlog = 50;
					InetAddress ourAddress = InetAddress.getByName(hostname);
					s = new ServerSocket(port, backlog, ourAddress);
				}
			} catch (IOException what) {
				log("can't bind to " +
					(hostname != null ? hostname : "default interface") +
					" port " + port + ": " + what.toString());
				Runtime.getRuntime().exit(-1);
			}
			log("bound to " + s.getInetAddress().getHostAddress() +
				" port " + s.getLocalPort());

			try {
				s.setSoTimeout(PULSE_INTERVAL);
				if (pm_t == null)
					pm_t = new PulseMonitorThread();
			} catch (IOException e) {
				log("setSoTimeout failed: " + e.toString() + "; " +
					"pulse monitor inactive");
				if (pm_t != null) {
					pm_t.shutdown();
					pm_t = null;
				}
			}

			for (;;) {
				try {
					MySocket = s.accept();
					/* Both an accepted connection and an accept timeout
					 * count as a pulse.
					 */
					if (pm_t != null)
						pm_t.pulse();
				} catch (SocketTimeoutException e) {
					if (pm_t != null)
						pm_t.pulse();
					continue;
				} catch (IOException what) {
					log("accept failed: " + what.toString());
					break;
				}

				NetworkComponent nc = null;
				try {
					nc = getClass().getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					log("can't make kid: " + e.toString());
					break;
				}
				nc.MySocket = MySocket;
				nc.connectionSerialNumber = nextConnectionSerialNumber++;
				nc.parent = this;
				nc.start();
			}

			try {
				s.close();
			} catch (IOException e) {
				log("can't close server socket: " + e.toString());
			}
		}
	}

	/** Get the address our current socket is bound to.
	*/
	public InetAddress getLocalAddress() {
		if (MySocket != null)
			return MySocket.getLocalAddress();
		else
			return null;
	}

	/** Each connection thread runs the command loop.
	*/
	public void run() {
		remoteCommandLoop();
	}

	/** Invoke the command loop for this connection.
	*/
	public void remoteCommandLoop() {
		String marshalledReturnValue = null;
		long requestBegin;
		Object ret;
		Vector arguments ;
		PrintStream out = null;
		BufferedReader in = null;
		Object command;
		String commandString = null;
		boolean running = true;

		parent.kidStarted(this);

		try {
			out =
				new PrintStream(
					MySocket.getOutputStream());
			in =
				new BufferedReader(
					new InputStreamReader(
						MySocket.getInputStream()));
		} catch (java.io.IOException what) {
			log("preparing for stream I/O: " + what.toString());
			running = false;
		}

		/* newline is the end-of-request/response marker; newlines inside
		 * marshalled strings are escaped.
		 */
		while (running) {
			String inString = null;
			try {
				inString = in.readLine();
			} catch (IOException e) {
				running = false;
				continue;
			}
			if (inString == null) {
				running = false;
				continue;
			}
			requestSerialNumber += 1;
			requestBegin = new Date().getTime();

			try {
				ret = unmarshallValue(inString);
				if (!(ret instanceof Vector))
					throw new Exception("Request was not array.");
				arguments = (Vector) ret;
				if (arguments.size() == 0)
					throw new Exception("Request array was empty.");
				command = arguments.remove(arguments.size() - 1);
				if (!(command instanceof String))
					throw new Exception("Request command name not string.");
				commandString = (String) command;
				ret = executeCommand(commandString, arguments);
				marshalledReturnValue = marshallValue(ret);
				log((commandString != null ? commandString : "-") + " " +
					(new Date().getTime() - requestBegin) + "ms " +
					parent.activeConnectionCount() + "cxns " +
					"ok");
			} catch (Throwable e) {
				String errorString = e.toString();
				e.printStackTrace(System.err);
				marshalledReturnValue =
					marshallValue(new MarshalledError(errorString));
				log((commandString != null ? commandString : "-") + " " +
					(new Date().getTime() - requestBegin) + "ms " +
					parent.activeConnectionCount() + "cxns " +
					"error: " + errorString);
				running = false;
			}
			out.print(marshalledReturnValue);
			out.print("\n");
			out.flush();
		}

		try {
			MySocket.close();
		} catch (java.io.IOException e) {
			log("couldn't close connection: " + e);
		}
		log("done");

		parent.kidFinished(this);
	}
	
	// light logging: every line of a message is prefixed with the date and connection
	private static NumberFormat twoDigitFormat = NumberFormat.getNumberInstance(),
	threeDigitFormat = NumberFormat.getNumberInstance();

	static {
		twoDigitFormat.setMinimumIntegerDigits(2);
		threeDigitFormat.setMinimumIntegerDigits(3);
	}
	private static char[] logMessageBuffer = new char[100];
	private static Writer stdoutWriter = new OutputStreamWriter(System.out);

	public synchronized void log(String message) {
		Calendar cal = Calendar.getInstance();
		String date = cal.get(Calendar.YEAR) + "-" +
				twoDigitFormat.format(cal.get(Calendar.MONTH) +1) + "-" +
				twoDigitFormat.format(cal.get(Calendar.DAY_OF_MONTH)) + " " +
				twoDigitFormat.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
				twoDigitFormat.format(cal.get(Calendar.MINUTE)) + ":" +
				twoDigitFormat.format(cal.get(Calendar.SECOND)) + " ";
		String socketAddress = (MySocket == null ? "- -" :
			MySocket.getInetAddress().getHostAddress() + " " +
			connectionSerialNumber + "." + requestSerialNumber) + " ";
		String prefix = date + socketAddress;
		int index = -1, lineCount = 0;

		do {
			index = message.indexOf("\n", index +1);
			lineCount++;
		} while (index != -1);

		int requiredBufferSize = message.length() + (lineCount * prefix.length()) +1;
		// the buffer and writer are shared by all connection threads
		synchronized (NetworkComponent.class) {
			if (logMessageBuffer == null || logMessageBuffer.length < requiredBufferSize)
				logMessageBuffer = new char[requiredBufferSize];

			char[] buffer = logMessageBuffer;
			int dest, start, end;
			boolean lastLine = false;
			start = 0;
			end = 0;
			dest = 0;
			do {
				prefix.getChars(0, prefix.length(), buffer, dest);
				dest += prefix.length();
				
				end = message.indexOf("\n", start); // defaults to end if -1 is returned
				if (end == -1) {
					lastLine = true;
					end = message.length();
				}
				message.getChars(start, end, buffer, dest);
				dest += end - start;
				start = end;
				buffer[dest++] = '\n';
				start++;
			} while (!lastLine);
			try {
				stdoutWriter.write(buffer, 0, requiredBufferSize);
				stdoutWriter.flush();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Escapes NUL, newline, carriage return, semicolon and backslash so that
	 * the string fits in a single marshalled field.
	 * Throws NullPointerException on null parameter value.
	 * @param  s The string to escape.
	 * @return   The escaped string.
	 */
	private static String escapeString(String s) throws NullPointerException {
		if (s == null)
			throw new NullPointerException("EscapeString string is null");
		int ctr, length;
		char[] asarray, newbuf;
		char curch;

		length = 0;
		asarray = s.toCharArray();
		newbuf = new char[s.length() * 2]; /* Max possible length: worst case */

		for (ctr = 0; ctr < asarray.length; ctr++) {
			curch = asarray[ctr];
			switch (curch) {
				case '\n':
					newbuf[length++] = '\\';
					newbuf[length++] = 'n';
					break;
				case '\r':
					newbuf[length++] = '\\';
					newbuf[length++] = 'r';
					break;
				case 0:
					newbuf[length++] = '\\';
					newbuf[length++] = '0';
					break;
				case '\\':
					newbuf[length++] = '\\';
					newbuf[length++] = '\\';
					break;
				case ';':
					newbuf[length++] = '\\';
					newbuf[length++] = 's';
					break;
				default:
					newbuf[length++] = curch;
					break;
			}
		}
		return new String(newbuf, 0, length);
	}

	private static String unescapeString(String s) throws NullPointerException {
		if (s == null)
			throw new NullPointerException("EscapeString string is null");
		int ctr, length;
		char[] asarray, newbuf;
		char curch;

		ctr = 0;
		length = 0;
		asarray = s.toCharArray();
		newbuf = new char[s.length()]; /* Unescaped text is never longer than the input */

		while (ctr < asarray.length) {
			curch = asarray[ctr++];
			if (curch == '\\') {
				// a backslash must be followed by an escape code
				curch = asarray[ctr++];
				switch (curch) {
					case 'n':
						newbuf[length++] = '\n';
						break;
					case 'r':
						newbuf[length++] = '\r';
						break;
					case '0':
						newbuf[length++] = 0;
						break;
					case '\\':
						newbuf[length++] = '\\';
						break;
					case 's':
						newbuf[length++] = ';';
						break;
					/* unknown escapes are dropped */
				}
			} else {
				newbuf[length++] = curch;
			}
		}
		return new String(newbuf, 0, length);
	}

	/**
	 * Thrown by NetworkComponent when peer data is broken.
	 */
	public static class MismarshalledDataException extends Exception {
		public MismarshalledDataException(String s) {
			super(s);
		}
	}

	/**
	 * Takes an encoded element, and recursively decodes until it has
	 * the full element value, an array/hash, or an error.  For irrepairably
	 * broken data, throws MismarshalledDataException.
	 * @param data        The preliminary element data
	 * @param enumeration A source of the data elements to come
	 * @return            The unserialized element
	 */
	private static Object decodeElement(String data, Enumeration enumeration)
		throws MismarshalledDataException {
		if (data == null)
			throw new NullPointerException();
		if (data.equals(""))
			throw new MismarshalledDataException("Data was empty.");
		char type = data.charAt(0);
		String rest = data.substring(1);
		Vector vec;
		HashMap map;
		String key, element;

		switch (type) {
			case STRING:
				return unescapeString(rest);
			case INTEGER:
				return new Integer(rest);
			case LONG:
				return new Long(rest);
			case FLOAT:
				return new Float(rest);
			case DOUBLE:
				return new Double(rest);
			case BOOLEAN:
				/*
				 * Return true on any value, except blank and 0.
				 */
				return new Boolean(rest.equals("") || rest.equals("0") ? false : true);
			case NULL:
				if (rest.equals(""))
					return null;
				else
					throw new MismarshalledDataException("Data in null entry.");
			case DATETIME:
				DateFormat df =
					DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM,
						DateFormat.MEDIUM,
						new Locale("en", "ZA"));
				((SimpleDateFormat) df).applyPattern(
					((SimpleDateFormat) df).toPattern().replace('h', 'H'));
				Date d = null;
				try {
					d = df.parse(rest);
				} catch (ParseException e1) {
					throw new MismarshalledDataException("Malformed date: " + e1.toString());
				}
				return d;
			case ARRAY:
				if (!rest.equals(""))
					throw new MismarshalledDataException("Leading data in array: " + rest);
				vec = new Vector();
				while (true) {
					if (!enumeration.hasMoreElements())
						throw new MismarshalledDataException("Unterminated array.");
					element = (String) enumeration.nextElement();
					if (element.length() == 0)
						break;
					vec.addElement(decodeElement(element, enumeration));
				}
				return vec;
			case HASH:
				/*
				 * Entries alternate key, value until an empty field.
				 */
				if (!rest.equals(""))
					throw new MismarshalledDataException("Leading data in map: " + rest);
				map = new HashMap();
				while ((enumeration.hasMoreElements()) &&
					   ((key = (String) enumeration.nextElement()).length() > 0)) {
					map.put(
						decodeElement(key, enumeration),
						decodeElement((String) enumeration.nextElement(), enumeration));
				};
				return map;
			case ERROR:
				return new MarshalledError(unescapeString(rest));
			default:
				throw new MismarshalledDataException("Unknown element type: " + type);
		}
	}

	/**
	 * Takes a data string and decodes it into a structure, using StringParser
	 * to split it at unescaped semicolons. Arrays are decoded into Vectors and
	 * hashes into HashMaps.
	 * If the data is broken, MismarshalledDataException is thrown.
	 *
	 * @param data String to convert into an object
	 * @return     an object decoded from the input data.
	 */
	public static Object unmarshallValue(String data) throws MismarshalledDataException {
		if (data == null)
			throw new NullPointerException();
		StringParser stringParser =
			new StringParser(data, String.valueOf(SEPARATOR), false, '\\');
		if (stringParser.hasMoreElements())
			return decodeElement((String) stringParser.nextElement(), stringParser);
		throw new MismarshalledDataException("Empty request.");
	}

	/**
	 * The converse of unmarshallValue.
	 * Can't marshall a null, since there's no object type associated with it,
	 * so just return a NULL.
	 */
	public static String marshallValue(Object o) {
		if (null == o)
			return "0;";
		if (o instanceof String) {
			return STRING + escapeString((String) o) + SEPARATOR;
		}
		if (o instanceof Integer) {
			return INTEGER + o.toString() + SEPARATOR;
		}
		if (o instanceof Long) {
			return LONG + o.toString() + SEPARATOR;
		}
		if (o instanceof Float) {
			return FLOAT + o.toString() + SEPARATOR;
		}
		if (o instanceof Double) {
			return DOUBLE + o.toString() + SEPARATOR;
		}
		if (o instanceof Boolean) {
			return BOOLEAN + (((Boolean) o).booleanValue() ? "1" : "0") + SEPARATOR;
		}
		if (o instanceof Date) {
			DateFormat df =
				DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM,
					DateFormat.MEDIUM,
					new Locale("en", "ZA"));
			((SimpleDateFormat) df).applyPattern(
				((SimpleDateFormat) df).toPattern().replace('h', 'H'));
			return DATETIME + df.format((Date) o) + SEPARATOR;
		}
		if (o instanceof HashMap) {
			HashMap hash = (HashMap) o;
			Iterator entries;
			StringBuffer respString;
			entries = hash.entrySet().iterator();
			respString = new StringBuffer();
			respString.append(HASH);
			respString.append(SEPARATOR);
			while (entries.hasNext()) {
				Map.Entry entry = (Map.Entry) entries.next();
				respString.append(marshallValue(entry.getKey()) + marshallValue(entry.getValue()));
			}
			respString.append(SEPARATOR);
			return respString.toString();
		}
		if (o instanceof Vector) {
			Vector vector = (Vector) o;
			Enumeration curEntry;
			StringBuffer respString;
			curEntry = vector.elements();
			respString = new StringBuffer();
			respString.append(ARRAY);
			respString.append(SEPARATOR);
			while (curEntry.hasMoreElements()) {
				respString.append(marshallValue(curEntry.nextElement()));
			}
			respString.append(SEPARATOR);
			return respString.toString();
		}
		if (o instanceof MarshalledError) {
			return ERROR + escapeString(o.toString()) + SEPARATOR;
		}
		System.err.println(
			"NetworkComponent: Unable to marshall object of class " + o.getClass() + ".");
		return "0;";
	}

	/**
	 * An error was encountered in the execution, as opposed to marshalling.
	 * These are returned as an object, rather than thrown, so that the
	 * other side will be able to tell what the difference was even
	 * if it doesn't do anything with one.
	 */
	public static class MarshalledError {
		private String errorString = null;
		public MarshalledError() {
			errorString = "Unspecified error";
		}
		public MarshalledError(String s) {
			if ((s == null) || (s != null) && (s.length() == 0))
				errorString = "Unspecified error";
			else
				errorString = s;
		}
		public String toString() { return errorString; }
	}
}
