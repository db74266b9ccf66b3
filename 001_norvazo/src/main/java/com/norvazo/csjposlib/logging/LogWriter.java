/*
 * Writes timestamped trace lines for device SDK calls to text files on Android external storage.
 * The constructor reads an optional INI-style config file through readConfigValue and applies it
 * via configure or applyLogMode, which set the flags that decide what is kept: call, success and
 * event lines need traceCalls, parameter and byte dumps also need traceDetails, and error results
 * need logErrors. Each record method builds one string and hands it to the synchronized writeLine.
 * writeLine picks the file by the naming scheme, empties a reused file not written in the last 24
 * hours, and drops the oldest lines once the size limit would be passed. The trace, record and log
 * overloads only forward to these methods.
 */
package com.norvazo.csjposlib.logging;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogWriter {

	private String configFileName = "Log.cfg";
	private String logFilePrefix = "Log_";

	/**
	 * Set by applyLogMode, but the record methods shown gate only on traceCalls and logErrors, not
	 * on this flag.
	 */
	public boolean enabled;

	private String logDirectory;
	/**
	 * Limit in bytes that writeLine trims to; 0 turns trimming off.
	 */
	private long maxFileSize;
	private boolean traceCalls;
	private boolean traceDetails;
	private boolean logErrors;
	private int fileNaming;  // 0: AppendAlways.  1: WeekDay (Default)  2: Date

	/**
	 * A non-empty instance name replaces both defaults, so "Printer" reads Printer.cfg and writes
	 * Printer_<n>.log. A null or empty name keeps Log.cfg and Log_. Without a config file, every
	 * flag stays false and nothing is written.
	 */
	public LogWriter(String instance) {
		if(instance != null
		&& instance.length() > 0) {
			configFileName = instance + ".cfg";
			logFilePrefix = instance + "_";
		}
		logDirectory = new StringBuilder(
				String.valueOf(Environment.getExternalStorageDirectory().getPath()
						+ "/temp/citizen/")).toString();
		// Default limit of 10 MiB (10485760 bytes), used unless LogMaxSize parses.
		maxFileSize = 10 * 1024 * 1024;
		traceCalls = false;
		traceDetails = false;
		logErrors = false;
		enabled = false;
		fileNaming = 1;

		String filepath = logDirectory;
		File f = new File(filepath + this.configFileName);
		if(f.exists()){
			//File exists
			int logMode = 0;
			String strData = readConfigValue("LogSetting", "LogMode", filepath + this.configFileName);
			try {
				// A missing key makes readConfigValue return "", so parseInt throws and logMode
				// stays 0, which skips all further settings.
				logMode = Integer.parseInt(strData);
			} catch (Exception e1) {

			}

            if (logMode != 0) {
            	String logPath =  readConfigValue("LogSetting", "LogPath", filepath + this.configFileName);
            	int maxLogSize = 0;
            	strData = readConfigValue("LogSetting", "LogMaxSize", filepath + this.configFileName);
				try {
					maxLogSize = Integer.parseInt(strData);
					// configure runs only when LogMaxSize parses. Otherwise the catch applies the
					// mode and path alone, keeping the 10 MiB default.
					this.configure(logMode, logPath, maxLogSize);
				} catch (Exception e1) {
					this.applyLogMode(logMode, logPath);
				}

				int logFileType = 0;
				strData = readConfigValue("LogSetting", "LogFileType", filepath + this.configFileName);
				try {
					logFileType = Integer.parseInt(strData);
					// Stored without a range check. A value such as 5 makes writeLine use the
					// single-file name, yet the daily clearing still runs because the value is not
					// 0.
					this.fileNaming = logFileType;
				} catch (Exception e1) {
				}
			}
        }
	}

	public final void logMethodCall(String methodName, Object... args) {
		if (traceCalls) {
			String text = String.format("METHOD call   %s", methodName);
			text += formatArguments(args);
			writeLine(text);
		}
	}

	public final void logMethodCallWithParams(String methodName, String params, Object... args) {
		if (traceCalls) {
      		String text = String.format("METHOD call   %s", methodName);
			text += formatArguments(args);

      		// The detail block is added only when traceDetails is set, which happens in mode 1.
      		if(this.traceDetails) {
      			text += "\r\n-----------------Parameter Detail----------------------";
      			if (params != null
      			&& params.length() > 0) {
      				text += "\r\n";
      			}
				text += params;
				text += "\r\n-------------------------------------------------------";
      		}

      		writeLine(text);
		}
	}

	public final void logMethodCallBytes(String methodName, byte[] bytes) {
      if (traceCalls) {
		String text = String.format("METHOD call   %s", methodName);
		text += "([See below])";

		if(this.traceDetails) {
			String params = "";
			if(bytes == null) {
			} else {
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < bytes.length; j++) {
					sb.append(String.format("%02X", bytes[j]));

					// Bytes are grouped eight per group, with a double space between groups and a
					// line break after each 32nd byte. For example, 40 bytes give one line of four
					// groups followed by a line with one group.
					if((j & 0x1f) == 0x1f) {
						sb.append("\r\n");
					} else if((j & 0x07) == 0x07) {
						sb.append("  ");
					} else {
						sb.append(" ");
					}
				}
				params = sb.toString();
			}

			text += "\r\n-----------------Parameter Detail----------------------";
			// A null or zero-length array leaves params empty, so the footer follows the header
			// with no blank line between them.
			if(!params.isEmpty()) {
				text += "\r\n";
			}
			text += params;
			text += "\r\n-------------------------------------------------------";
		}

		writeLine(text);
      }
	}

	public final void logResultCode(String methodName, int resultCode) {
		// An empty message adds no suffix after the status.
		logResultMessage(methodName, resultCode, "");
	}

	public final void logResultMessage(String methodName, int resultCode, String message) {
      String text = String.format("METHOD result %s() -> ", methodName);
      // Success lines need traceCalls and failures need logErrors, so mode 2 records only non-zero
      // result codes.
      if (resultCode == 0) {
      	if(this.traceCalls) {
      		text += "Success(0)";
      		if(message != null && message.length() > 0) {
      			text += ", " + message;
      		}
	      	writeLine(text);
	      }
      } else if (this.logErrors){
	      text += "Error(" + resultCode + ")";
      	if(message != null && message.length() > 0) {
      		text += " , " + message;
      	}
      	writeLine(text);
      }
	}

	public final void logResultValue(String methodName, int resultCode, int result) {
		String text = String.format("METHOD result %s() -> ", methodName);
		if(resultCode == 0) {
			if(this.traceCalls) {
				text += "Success(" + resultCode + "), " + result;
				writeLine(text);
			}
	    } else {
	    	if(this.logErrors) {
	    		text += "Error(" + resultCode + ")";
	    		writeLine(text);
	    	}
	    }
	}

	/**
	 * On success with traceDetails set, only arrayOfByte[0] is dumped. The outer array must then
	 * hold at least one element, or the indexing throws to the caller, outside writeLine's catch.
	 */
	public final void logResultBytes(String methodName, int resultCode, byte[][] arrayOfByte) {
		String text = String.format("METHOD result %s() -> ", methodName);
    	if(resultCode == 0) {
    		if(this.traceCalls) {
    			text += "Success(0)";

    			if(this.traceDetails) {
    				String params = "";
    				if(arrayOfByte[0] == null) {
    				} else {
    					StringBuilder sb = new StringBuilder();
    					for (int j = 0; j < arrayOfByte[0].length; j++) {
    						sb.append(String.format("%02X", arrayOfByte[0][j]));

        					if((j & 0x1f) == 0x1f) {
        						sb.append("\r\n");
        					} else if((j & 0x07) == 0x07) {
        						sb.append("  ");
        					} else {
        						sb.append(" ");
        					}
    					}
    					params = sb.toString();
    				}

    				text += "\r\n------------------Received Detail----------------------";
    				if(!params.isEmpty()) {
    					text += "\r\n";
    				}
    				text += params;
    				text += "\r\n-------------------------------------------------------";
    			}

    	      	writeLine(text);
    	      }
    	} else {
    		if(this.logErrors) {
    			text += "Error(" + resultCode + ")";
    	      	writeLine(text);
    	    }
    	}
	}

	public final void logMethodResultText(String methodName, String text) {
		if (traceCalls) {
			String textP = String.format("METHOD result %s() -> ", methodName);
			textP += text;

			writeLine(textP);
		}
	}

	public final void logPropertyGet(String name, String value) {
		if(this.traceCalls) {
			String text = String.format("PROPERTY get  %s -> ", name);
			text += value;

			writeLine(text);
		}
	}

	/**
	 * The value is written first; then the result code chooses between a success line gated by
	 * traceCalls and an error line gated by logErrors.
	 */
	public final void logPropertySet(String name, String value, int resultCode) {
		String text = String.format("PROPERTY set  %s <- ", name);
		text += value;
		text += " : ";
    	if(resultCode == 0) {
    		if(this.traceCalls) {
    			text += "Success(0)";

    	      	writeLine(text);
    	      }
    	} else {
    		if(this.logErrors) {
    			text += "Error(" + resultCode + ")";
    	      	writeLine(text);
    	    }
    	}
	}

	/**
	 * Unlike the call dumps, this writes every byte as "XX " on one line and does not need
	 * traceDetails.
	 */
	public final void logEventBytes (String name, byte[] bytes) {
		if(this.traceCalls) {
			String text = String.format("EVENT         %s :  ", name);
			String params = "";
			if(bytes != null) {
	 			StringBuilder sb = new StringBuilder();
	 			for (int j = 0; j < bytes.length; j++) {
	 		  		sb.append(String.format("%02X ", bytes[j]));
	 			}
	 			params = sb.toString();
			}

			text += params;
			writeLine(text);
		}
	}

	public final void logEventWithText (String name, int resultCode, String text) {
		if(this.traceCalls) {
			String textP = String.format("EVENT         %s :  ", name);
			// Produces "<resultCode>, <text>", so code 3 with text "ok" logs "3, ok".
			String textP2 = new StringBuilder(String.valueOf(resultCode) + ", " + text).toString();

			writeLine(textP + textP2);
		}
	}

	public final void logEventValue (String name, int value) {
		if(this.traceCalls) {
			String text = String.format("EVENT         %s :  ", name);
			text += value;

			writeLine(text);
		}
	}

	private static String formatArguments(Object[] args) {
		String text;

		// Renders the arguments as a parenthesised list. For example, ("COM1", null, 5) becomes
		// ("COM1", [null], 5): string types are quoted, null is shown as [null], and everything
		// else uses toString.
		text = "(";
		for (int i = 0; i < args.length; i++) {
			if(i > 0) {
				text += ", ";
			}
	        if (args[i] == null) {
	            text += "[null]";
	        } else if (args[i].getClass().getName().indexOf("String") != -1) {
		        // Placeholder markers are printed without quotes
		        if(args[i].toString() == "[See below]"
				||  args[i].toString() == "[Context]"
				||  args[i].toString() == "[UsbDevice]") {
		        	text += args[i];
		        } else {
		        	text += "\"" + args[i] + "\"";
		        }
		    } else {
		    	text += args[i].toString();
		    }
		}
		text += ")";
		return text;
	}

	/**
	 * Synchronized so that one thread's read, trim and rewrite of the file cannot interleave with
	 * another thread's write. Any exception is sent to the Android log and swallowed, so a logging
	 * call never throws from here.
	 */
	private synchronized void writeLine (String text) {
		try {

			// Get DateTime.
			Calendar cal = Calendar.getInstance();

			// Entry
			String strWeek;
			String logFile;
			switch(this.fileNaming) {
				case 1:
					// DAY_OF_WEEK runs 1 to 7, so files 0 to 6 are used, with Sunday as 0, and
					// each name recurs every week.
					strWeek = Integer.toString(cal.get(Calendar.DAY_OF_WEEK) - 1);
					logFile = new StringBuilder(String.valueOf(this.logFilePrefix) + strWeek + ".log").toString();
					break;
				case 2:
					// The day of the month gives up to 31 files, and each name recurs the next
					// month.
					strWeek = Integer.toString(cal.get(Calendar.DATE));
					logFile = new StringBuilder(String.valueOf(this.logFilePrefix) + strWeek + ".log").toString();
					break;
				case 0:
				default:
					logFile = new StringBuilder(String.valueOf(this.logFilePrefix) + ".log").toString();
					break;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");
			String ymd = sdf.format(new Date());
			// The thread id is zero-padded to at least three digits, so thread 7 prints as 007.
			String tid = String.format("%03d ", Long.valueOf(Thread.currentThread().getId()));

			String logText = ymd + tid + text;

			File logDir;
			logDir = new File(this.logDirectory);
			// The directory is recreated on every write in case it was removed; the mkdirs result
			// is ignored.
			logDir.mkdirs();

			File logFilePath = new File(logDir.getPath() + "/" + logFile);

  			Date logFileCreateDate = null;
  			Date today = new Date();
  			Date dtlastMod = new Date(logFilePath.lastModified());
  			// Integer division by 86400000 ms counts whole 24-hour spans, not calendar days. A
  			// missing file reports lastModified 0, which gives a large difference.
  			long dayDiff = ((today.getTime() - dtlastMod.getTime()) / 86400000);

  			// Start a fresh file when the existing one is from an earlier day
  			if(dayDiff != 0 && this.fileNaming != 0) {
  				// Opening without append empties the file, so a weekday or date name reused after
  				// a week or a month starts fresh instead of mixing old entries.
  				FileOutputStream fos = new FileOutputStream(logFilePath, false);
  				fos.close();
  				logFilePath = new File(logDir.getPath() + "/" + logFile);
  			}
  			// This is the projected length in bytes: the current file plus the new entry in UTF-8,
  			// not counting its CRLF.
  			long size = logFilePath.length() + logText.getBytes("UTF-8").length;
  			if(this.maxFileSize != 0
  			&& size > this.maxFileSize) {
  				FileReader fr = new FileReader(logFilePath);
  				BufferedReader br = new BufferedReader(fr);

  				String oldline;
  				// Trimming removes at least the overflow plus a 10% margin. For example, with a
  				// 10485760-byte limit, a 10485700-byte file and a 100-byte entry, sizeTotal is 40
  				// + 1048576, so about 1 MiB of the oldest lines is dropped.
  				long nMargin = this.maxFileSize / 10;
  				long sizeTotal = size - this.maxFileSize + nMargin;
  				long sizeRead = 0;
  				StringBuffer logOldText = new StringBuffer();
  				while((oldline = br.readLine()) != null) {
					// The test runs before counting, so the line that reaches sizeTotal is also
					// dropped.
					if(sizeRead < sizeTotal) {
						// The +2 matches the CRLF that this method appends to each entry.
						sizeRead += oldline.getBytes("UTF-8").length + 2;  // 2 means CR,LF(0x0d, 0x0a)
						continue;
					}
					logOldText.append(oldline + "\r\n");
				}
  				br.close();
  				fr.close();

				// The new entry follows the kept lines, and the file is rewritten in full.
				logOldText.append(logText + "\r\n");

				FileOutputStream fos = new FileOutputStream(logFilePath, false);
				OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
				BufferedWriter bw = new BufferedWriter(writer);
				bw.write(logOldText.toString());
				bw.flush();

				bw.close();
				writer.close();
				fos.close();
  			} else {
  				// Under the limit, or with trimming off, the entry is simply appended.
  				FileOutputStream fos = new FileOutputStream(logFilePath, true);
  				OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
  				BufferedWriter bw = new BufferedWriter(writer);
  				bw.write(logText + "\r\n");
  				bw.flush();

  				bw.close();
  				writer.close();
  				fos.close();
  			}
		} catch (Exception e) {
			Log.e("CSJLabelLib", e.getMessage(), e);
		}
	}

	/**
	 * Mode 1 traces everything, and mode 2 records only errors. Any other value clears all flags
	 * and returns before the path is considered.
	 */
	private void applyLogMode(int logMode, String logPath) {
    	switch(logMode) {
    	case 1:
    		this.enabled = true;
    		this.traceCalls = true;
    		this.traceDetails = true;
    		this.logErrors = true;
    		break;
    	case 2:
    		this.enabled = true;
    		this.traceCalls = false;
    		this.traceDetails = false;
    		this.logErrors = true;
    		break;
    	case 0:
    	default:
    		this.enabled = false;
    		this.traceCalls = false;
    		this.traceDetails = false;
    		this.logErrors = false;
    		return;
    	}

		// A null or empty path keeps the current logDirectory.
		if(logPath == null
		|| logPath.length() == 0) {
		}
    	else {
    		try {
	    		// Re-Format Log Path
	    		int ix = logPath.length() - 1;
	    		// Strips trailing slashes, so "/logs//" becomes "/logs". The test ix > 0 keeps a
	    		// lone "/" intact.
	    		while(ix > 0) {
	    			if(logPath.charAt(ix) == '/') {
	    				ix--;
	    			} else {
	    				break;
	    			}
	    		}
	    		logPath = logPath.substring(0, ix + 1);

	    		// Add External Store Path
	    		if(!logPath.startsWith("/storage/")) {
	    			logPath = Environment.getExternalStorageDirectory().getPath() + logPath;
	    		}

	    		// Create Folder
	    		File logDir;
				logDir = new File(logPath);

				// If the folder cannot be created, only enabled is cleared; logDirectory keeps its
				// previous value.
				if(!logDir.exists()) {
					if(!logDir.mkdirs()) {
						this.enabled = false;
					}
				}

				if(this.enabled) {
					// Apply to Global Variable
					this.logDirectory = logPath + "/";
				} else {
	    			return;
	    		}
			} catch (Exception e) {
				this.enabled = false;
			}
    	}
	}

	// The Logging* wrappers call the methods above under three naming schemes (trace, record, log)
	// and by argument shape: a call, a result code, a result text, a property set, or the log
	// settings.
	public final void trace(String methodName, Object... args) { logMethodCall(methodName, args); }
	public final void trace(String methodName, String params, Object... args) { logMethodCallWithParams(methodName, params, args); }
	public final void trace(String methodName, byte[] bytes) { logMethodCallBytes(methodName, bytes); }
	/**
	 * A call such as trace("m", 5) binds to this int overload rather than to the varargs form, so
	 * it logs a result line.
	 */
	public final void trace(String methodName, int resultCode) { logResultCode(methodName, resultCode); }
	public final void trace(String methodName, int resultCode, String message) { logResultMessage(methodName, resultCode, message); }
	public final void trace(String methodName, int resultCode, int result) { logResultValue(methodName, resultCode, result); }
	/**
	 * A single String after the name binds here, not to the varargs form, so trace("m", "x") logs
	 * a result text.
	 */
	public final void trace(String methodName, String text) { logMethodResultText(methodName, text); }
	public final void trace(String name, String value, int resultCode) { logPropertySet(name, value, resultCode); }
	/**
	 * The three-int-style overloads configure the logger instead of writing an entry.
	 */
	public final void trace(int logMode, String logPath, int maxFileSize) { configure(logMode, logPath, maxFileSize); }
	public final void trace(int logMode, String logPath, int maxFileSize, int rotateLog) { configureWithFileNaming(logMode, logPath, maxFileSize, rotateLog); }
	public final void record(String methodName, Object... args) { logMethodCall(methodName, args); }
	public final void record(String methodName, String params, Object... args) { logMethodCallWithParams(methodName, params, args); }
	public final void record(String methodName, byte[] bytes) { logMethodCallBytes(methodName, bytes); }
	public final void record(String methodName, int resultCode) { logResultCode(methodName, resultCode); }
	public final void record(String methodName, int resultCode, String message) { logResultMessage(methodName, resultCode, message); }
	public final void record(String methodName, int resultCode, int result) { logResultValue(methodName, resultCode, result); }
	public final void record(String methodName, String text) { logMethodResultText(methodName, text); }
	public final void record(String name, String value, int resultCode) { logPropertySet(name, value, resultCode); }
	public final void record(int logMode, String logPath, int maxFileSize) { configure(logMode, logPath, maxFileSize); }
	public final void record(int logMode, String logPath, int maxFileSize, int rotateLog) { configureWithFileNaming(logMode, logPath, maxFileSize, rotateLog); }
	public final void log(String methodName, Object... args) { logMethodCall(methodName, args); }
	public final void log(String methodName, String params, Object... args) { logMethodCallWithParams(methodName, params, args); }
	public final void log(String methodName, byte[] bytes) { logMethodCallBytes(methodName, bytes); }
	public final void log(String methodName, int resultCode) { logResultCode(methodName, resultCode); }
	public final void log(String methodName, int resultCode, String message) { logResultMessage(methodName, resultCode, message); }
	public final void log(String methodName, int resultCode, int result) { logResultValue(methodName, resultCode, result); }
	public final void log(String methodName, String text) { logMethodResultText(methodName, text); }
	public final void log(String name, String value, int resultCode) { logPropertySet(name, value, resultCode); }
	public final void log(int logMode, String logPath, int maxFileSize) { configure(logMode, logPath, maxFileSize); }
	public final void log(int logMode, String logPath, int maxFileSize, int rotateLog) { configureWithFileNaming(logMode, logPath, maxFileSize, rotateLog); }
	public final void recordProperty(String name, String value) { logPropertyGet(name, value); }
	public final void traceEvent(String name, byte[] bytes) { logEventBytes(name, bytes); }
	public final void traceEvent(String name, int value) { logEventValue(name, value); }
	public final void configure(int logMode, String logPath, int maxFileSize, int rotateLog) { configureWithFileNaming(logMode, logPath, maxFileSize, rotateLog); }

	/**
	 * A negative size keeps the current limit, and 0 turns trimming off.
	 */
	public final void configure(int logMode, String logPath, int maxFileSize) {
		this.applyLogMode(logMode, logPath);
    	if(maxFileSize >= 0) {
    		// Size is given in MB
    		this.maxFileSize = maxFileSize << 10 << 10;
    	}
	}

	public final void configureWithFileNaming(int logMode, String logPath, int maxFileSize, int rotateLog) {
		this.configure(logMode, logPath, maxFileSize);
		// A rotateLog outside 0 to 2 leaves the current naming scheme unchanged.
		switch(rotateLog) {
		case 0:
		case 1:
		case 2:
			this.fileNaming = rotateLog;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns "" when the file is missing, the section is absent or the key is absent. Lines are
	 * compared without trimming, so "LogMode = 1" does not match the key LogMode.
	 */
	private static String readConfigValue(String category, String key, String fpath) {
		// Matches a section header of letters and digits only, which marks where the current
		// section ends.
		String pattern = "^\\[[0-9A-Za-z]+\\]$";
		Pattern pt = null;
		Matcher mc = null;
		BufferedReader r = null;
		String str = null;
		boolean bReadAll = false;

		category = "[" + category + "]";
		String val = "";

		File fCfg = new File(fpath);

		try {
			pt = Pattern.compile(pattern);
			r = new BufferedReader(new FileReader(fCfg));
		} catch (FileNotFoundException e) {
			return "";
	    }

		try {
			while((str = r.readLine()) != null) {

				// Blank lines and lines starting with # are skipped.
				if("".equals(str) || str.startsWith("#")) {
					continue;
				}

				if(category.equals(str)) {
					// If the file ends inside the section, the outer readLine also returns null,
					// so both loops stop.
					while((str = r.readLine()) != null) {
						if("".equals(str) || str.startsWith("#")) {
							continue;
						}

						if(str.indexOf("=") != -1) {
							// The limit -1 keeps an empty value, so "LogPath=" yields "". In
							// "a=b=c", only "b" is returned.
							String[] tmp = str.split("=", -1);
							if(key.equals(tmp[0])) {
								val = tmp[1];
								bReadAll = true;
								break;
							}
						}

						// Next category header ends the search
						mc = pt.matcher(str);
						// The next section header ends the search, so keys are looked up only
						// inside the named section.
						if(mc.find()) {
							bReadAll = true;
							break;
						}
					}
				}

				if(bReadAll) {
					break;
				}
			}

			r.close();
		}catch (IOException e) {
			try {
				r.close();
			}catch(IOException e2) {
			}
			return val;
		}

		return val;
	}
}
