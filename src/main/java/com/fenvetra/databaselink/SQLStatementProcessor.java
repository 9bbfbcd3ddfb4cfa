/*
 * Runs SQL through JDBC prepared statements and converts values between Expr objects and Java/SQL
 * types in both directions. processSQLStatement binds each row of Expr parameters by type, runs
 * the rows one at a time or as one batch, and returns row data, an open ResultSet, or update
 * counts. Row data comes from getAllResultData or getLimitedResultData. Both read the column types
 * once through getColumnTypes and pass each row to getRow, which turns binary, date, time and
 * timestamp columns into SQLBinary and SQLDateTime expressions shaped like the parameters accepted
 * on input. getHeadings supplies column names, and getConnectionMetaData returns a pair of
 * parallel arrays: property names and the values the driver reports for them.
 */
package com.fenvetra.databaselink;

import com.fenvetra.jlink.Expr;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every member is static and the class keeps no mutable state; callers pass in the Connection or
 * ResultSet, and no connection is opened or closed here.
 */
public class SQLStatementProcessor {

	// SQL Symbols for dates,times,timestamps, etc
	// also for regular SQL expressions
	// (We don't want to convert the contents of SQLExpr[[]]'s into Strings)
	
	private static final Expr SYM_SQLBINARY = new Expr(Expr.SYMBOL, "SQLBinary");
	/**
	 * Head of a date/time parameter: six fields give a timestamp, three give a date or a time.
	 * getRow builds the same shape when it reads DATE, TIME and TIMESTAMP columns.
	 */
	private static final Expr SYM_SQLDATETIME = new Expr(Expr.SYMBOL, "SQLDateTime");
	/**
	 * Head of a parameter whose first part is bound as a string. On read, any string column that
	 * starts with SQLExpr[ is wrapped in ToExpression instead of being returned as plain text.
	 */
	private static final Expr SYM_SQLEXPR = new Expr(Expr.SYMBOL, "SQLExpr");
	/**
	 * Matched for SQL NULL parameters, and put in place of null binary and date/time column
	 * values. Other null columns come back as Java null from getObject or getString.
	 */
	private static final Expr SYM_NULL = new Expr(Expr.SYMBOL, "Null");

	/**
	 * params is a list of rows, and each row is a list of values bound to the ? placeholders by
	 * position, so part i of row n goes to JDBC index i. The result is one of three things: the
	 * rows built by getAllResultData, a one-element ResultSet array when returnResultSet is set,
	 * or Integer update counts.
	 */
	public static Object[] processSQLStatement(Connection conn, String sql,
			Expr params, int maxrows, int timeout, boolean getAsStrings, boolean showColumnHeadings,
			boolean returnResultSet, boolean returnGeneratedKeys,
			int resultSetType, int resultSetConcurrency, boolean escape,
			int fetchDirection, int fetchSize, int maxFieldSize) throws Exception {

		PreparedStatement ps = null;

		// RETURN_GENERATED_KEYS and the type/concurrency form are separate prepareStatement
		// signatures. When keys are requested, resultSetType and resultSetConcurrency are
		// therefore not applied.
		if (returnGeneratedKeys) {
			ps = conn.prepareStatement(sql,
					PreparedStatement.RETURN_GENERATED_KEYS);
		} else {
			ps = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}

		// set batch processing flag
		// note that different JDBC drivers have different levels of support
		// for calling the addBatch() method, so if it fails we will catch
		// the exception, set the flag to false, and call execute().
		boolean batch = true;
		// hasResultSet holds only what the most recent non-batched execute() reported, so with
		// several rows it reflects the last row.
		boolean hasResultSet = false;
		// intArray collects one update count per parameter row. It stays null until a row is
		// executed on its own, or is replaced whole by executeBatch.
		int[] intArray = null;

		// Each of these limits is optional: zero or a negative value leaves the driver default in
		// place.
		if (maxrows > 0)
			ps.setMaxRows(maxrows);

		if (timeout > 0)
			ps.setQueryTimeout(timeout);

		// define fetch direction

		if (fetchDirection > 0)
			ps.setFetchDirection(fetchDirection);

		if (fetchSize > 0)
			ps.setFetchSize(fetchSize);

		if (maxFieldSize > 0)
			ps.setMaxFieldSize(maxFieldSize);

		// define escape functionality

		ps.setEscapeProcessing(escape);

		// Expr parts are 1-based, so n runs from 1 to params.length() and n - 1 indexes intArray.
		for (int n = 1; n <= params.length(); n++) {
			Expr row = params.part(n);

			// loop through parsing parameter types
			for (int i = 1; i <= row.length(); i++) {

				// The tests run in order, so a value for which realQ holds is bound as a double
				// before integerQ is tried. The symbols True, False and Null are tested before any
				// head comparison.
				Expr param = row.part(i);

				// is it definitely a real?
				if (param.realQ())
					ps.setDouble(i, param.asDouble());
				else if (param.integerQ()) 
					ps.setLong(i, param.asLong());
				else if (param.stringQ())
					ps.setString(i, param.asString());
				else if (param.equals(Expr.SYM_TRUE)
						|| param.equals(Expr.SYM_FALSE))
					ps.setBoolean(i, param.trueQ());
				else if (param.equals(SYM_NULL))
					ps.setNull(i, Types.NULL);
				else if (param.head().equals(SYM_SQLBINARY)) {
					// SQLBinary accepts either one packed integer vector as its first part or its
					// integer parts directly; this branch handles the vector form.
					if (param.part(1).vectorQ(1)) {
						int[] y = (int[])param.part(1).asArray(Expr.INTEGER, 1);
						byte[] binary = new byte[y.length];
						// handle unsigned bytes
						for (int j=0; j<y.length; j++) {
							// Values 128 to 255 are shifted into Java's signed byte range: 200
							// becomes 200 - 256 = -56, whose bit pattern is the unsigned byte 200.
							// getRow reverses this by adding 256.
							if (y[j]>127) binary[j] = (byte)(y[j] - 256);
							else binary[j] = (byte)y[j];
						}
						ps.setBytes(i,binary);
					}
					else {
						// must be then a list of integer expressions
						byte[] binary = new byte[param.length()];
						// Here each argument of SQLBinary is one byte, so SQLBinary[1, 2, 255]
						// yields three bytes, the last stored as -1.
						for (int j = 1; j <= param.length(); j++) {
							Expr bin = param.part(j);
							if (bin.integerQ()) {
								// handle unsigned bytes
								int binval = bin.asInt();
								if (binval>127) binary[j-1] = (byte)(binval - 256);
								else binary[j-1] = (byte)binval;
							}
							else {
								// A single non-integer part rejects the whole parameter, and the
								// exception leaves the method before this row reaches addBatch()
								// or execute().
								throw new Exception("SQLBinary may only contain integers from 0 to 255.");
							}
						}
						ps.setBytes(i,binary);
					}
				} else if (param.head().equals(SYM_SQLDATETIME)) {
					
					// the values might be wrapped in a list
					Expr dateParam;
					// SQLDateTime[{y, m, d}] and SQLDateTime[y, m, d] are treated alike; dateParam
					// is whichever expression holds the fields.
					if (param.part(1).listQ()) dateParam = param.part(1);
					else dateParam = param;					
					
					// both Date and Time are objects with a GregorianCalendar at their core
					Calendar cal = Calendar.getInstance();
					// start from midnight, 1 January 1970: no time, date or milliseconds of now
					cal.clear();
					
					// workaround for dec. seconds below
					int nanval = 0;

					// Six fields are read as year, month, day, hour, minute and second, and
					// produce a Timestamp.
					if (dateParam.length() == 6) {
						// year
						if (!dateParam.part(1).integerQ()) {
							throw new Exception(
									"Illegal value for year in SQLDateTime: "
											+ dateParam.part(1).toString());
						} else
							cal.set(Calendar.YEAR, dateParam.part(1).asInt());

						// month
						if (!dateParam.part(2).integerQ()) {
							// A non-integer month is rejected. An integer month is stored minus
							// one because Calendar months start at zero, so 3 (March) becomes 2.
							throw new Exception(
									"Illegal value for month in SQLDateTime: "
											+ dateParam.part(2).toString());
						} else
							cal.set(Calendar.MONTH, dateParam.part(2).asInt()-1);

						// date
						if (!dateParam.part(3).integerQ()) {
							throw new Exception(
									"Illegal value for date in SQLDateTime: "
											+ dateParam.part(3).toString());
						} else
							cal.set(Calendar.DATE, dateParam.part(3).asInt());

						// hour
						if (!dateParam.part(4).integerQ()) {
							// The hour goes into HOUR_OF_DAY, the 0 to 23 field, so 15 means three
							// in the afternoon with no AM/PM field involved.
							throw new Exception(
									"Illegal value for hour in SQLDateTime: "
											+ dateParam.part(4).toString());
						} else
							cal.set(Calendar.HOUR_OF_DAY, dateParam.part(4).asInt());
						
						// minute
						if (!dateParam.part(5).integerQ()) {
							throw new Exception(
									"Illegal value for minute in SQLDateTime: "
											+ dateParam.part(5).toString());
						} else
							cal.set(Calendar.MINUTE, dateParam.part(5).asInt());
						
						// second
						// might have a decimal for seconds
						if (dateParam.part(6).realQ()) {
							// A real second such as 12.25 is split in two. secval truncates to 12,
							// and nanval is (12.25 - 12) * 1e9 = 250000000, which setNanos
							// restores below because the Calendar only keeps whole milliseconds.
							double dbval = dateParam.part(6).asDouble();
							int secval = new Double(dbval).intValue(); // truncate
							// calculate the additional nanoseconds
							nanval = new Double((dbval - secval)*1e9).intValue();
							cal.set(Calendar.SECOND, secval);
						} else
							if (dateParam.part(6).integerQ())
								cal.set(Calendar.SECOND, dateParam.part(6).asInt());
							else throw new Exception(
									"Illegal value for second in SQLDateTime: "
									+ dateParam.part(6).toString());

						// The Timestamp is taken from the Calendar's instant in the default time
						// zone. Its milliseconds are zero after cal.clear(), so setNanos supplies
						// the whole fractional second, which is zero for an integer second.
						Timestamp ts = new Timestamp(cal.getTime().getTime());
						// set nanoseconds
						ts.setNanos(nanval);
						ps.setTimestamp(i, ts);
					} else if (dateParam.length() == 3) {

						// hack to determine if argument 1 is a year
						if (dateParam.part(1).integerQ()
								&& dateParam.part(1).asInt() > 24) {
							// year
							cal.set(Calendar.YEAR, dateParam.part(1).asInt());
							// month
							if (!dateParam.part(2).integerQ()) {
								throw new Exception(
										"Illegal value for month in SQLDateTime: "
												+ dateParam.part(2).toString());
							} else
								cal.set(Calendar.MONTH, dateParam.part(2).asInt()-1);
							// date
							if (!dateParam.part(3).integerQ()) {
								throw new Exception(
										"Illegal value for date in SQLDateTime: "
												+ dateParam.part(3).toString());
							} else
								cal.set(Calendar.DATE, dateParam.part(3).asInt());
							// A three-field date still becomes a Timestamp at midnight, because
							// cal.clear() left the time fields at zero: {2020, 5, 17} binds as
							// 2020-05-17 00:00:00.
							Timestamp ts = new Timestamp(cal.getTime().getTime());
							ps.setTimestamp(i, ts);
						} else {
							// A first field of 24 or less lands here and is read as hour, minute,
							// second, so {13, 45, 30} becomes a Time. A date in year 24 or earlier
							// therefore cannot be given with three fields, and a non-integer first
							// field fails at once.
							if (! dateParam.part(1).integerQ())
								throw new Exception("Illegal value: " + dateParam.toString());
							else cal.set(Calendar.HOUR_OF_DAY, dateParam.part(1).asInt());
							// minute
							if (!dateParam.part(2).integerQ()) {
								throw new Exception(
										"Illegal value for minute in SQLDateTime: "
												+ dateParam.part(2).toString());
							} else
								cal.set(Calendar.MINUTE, dateParam.part(2).asInt());
							// second
							if (!dateParam.part(3).integerQ()) {
								throw new Exception(
										"Illegal value for second in SQLDateTime: "
												+ dateParam.part(3).toString());
							} else
								cal.set(Calendar.SECOND, dateParam.part(3).asInt());
							// The Time keeps the date part of the cleared Calendar, 1 January
							// 1970, together with the given time of day.
							Time time = new Time(cal.getTime().getTime());
							ps.setTime(i, time);
						}
					} else
						throw new Exception("Illegal value: " + dateParam.toString());
				} else if (param.head().equals(SYM_SQLEXPR)) {
					// Only the first part is bound, as text through setString; the SQLExpr wrapper
					// itself is not sent.
					ps.setString(i, param.part(1).asString());
				} else
					throw new Exception("Illegal value: " + param.toString());
			} // for (int i = 0;...

			// if the batch flag has not been explicitly turned off
			// and we have more than one row of parameters
			// add the parameter to the current batch
			if (batch && params.length() > 1) {
				// A single row is never batched, so it runs through execute() and can produce a
				// result set. Two or more rows are gathered with addBatch() and run together after
				// the loop.
				try {
					ps.addBatch();
				} catch (Exception e) {
					// set the flag to false, so that we don't ever try
					// addBatch() again.
					if (intArray == null)
						intArray = new int[params.length()];
					// Once addBatch() has failed, batch stays false. This row is executed here,
					// and every later row takes the execute() branch below, with each count stored
					// in intArray.
					batch = false;
					ps.execute();
					// n - 1 turns the 1-based row number into the array index, so the count for
					// this fallback row lands in its own slot.
					intArray[n-1] = ps.getUpdateCount();

				}
			} else {
				// we are not batching things together, just execute each
				// statement individually
				if (intArray == null)
					intArray = new int[params.length()];

				// execute() returns true when the row produced a result set. In that case the
				// count slot keeps its default zero, since getUpdateCount() reports -1 for a
				// result set.
				hasResultSet = ps.execute();

				// don't bother to update output if there is a result.
				if (!hasResultSet) intArray[n - 1] = ps.getUpdateCount();

			}

		} // for (int n=1;..

		if (batch && params.length() > 1) {
			// Reached only when every row went through addBatch(). executeBatch() returns one
			// count per batched row and replaces intArray.
			intArray = ps.executeBatch();
		}

		
		ResultSet rs = null;

		// Generated keys are checked first, so when they were requested, any result set from the
		// statement itself is not returned.
		if (returnGeneratedKeys) {

			rs = ps.getGeneratedKeys();
			// Without returnResultSet, the key rows are read in full and the statement is closed.
			// Otherwise the statement stays open, because closing it would also close the returned
			// ResultSet, and both are left to the caller.
			if (! returnResultSet) {
				Object[] results = SQLStatementProcessor.getAllResultData(rs, getAsStrings, showColumnHeadings);
				ps.close();
				return results;
			}
			else return new ResultSet[]{rs};
		}
		
		// hasResultSet can only be set on the non-batched path. This branch therefore covers a
		// single-row query, or the last row of a run that fell back from batching.
		if (hasResultSet) {
			rs = ps.getResultSet();
			if (! returnResultSet) {
				Object[] results = SQLStatementProcessor.getAllResultData(rs, getAsStrings,showColumnHeadings);
				// close the PreparedStatement if finished.
				ps.close();
				return results;
			}
			else return new ResultSet[]{rs};
		}

		if (intArray != null)
		{
			// Counts are boxed as Integer so the return type matches the Object[] of the other
			// branches. A batch of three single-row inserts returns {1, 1, 1} from a driver that
			// reports one row per insert.
			Integer[] integerArray = new Integer[intArray.length];
			for (int idx=0; idx < intArray.length; idx++)
				integerArray[idx] = new Integer(intArray[idx]);
			// The statement is closed before the counts are returned, since no result set has to
			// stay readable.
			ps.close();
			return integerArray;
		}
		
		// only case left is getUpdateCount();
		int updateCount = ps.getUpdateCount();
		// close the PreparedStatement if finished.
		ps.close();
		// Reached only when params has no rows, so intArray was never created; the single count is
		// wrapped the same way as above.
		return new Integer[] { new Integer(updateCount) };
		
	}

	/**
	 * Returns one entry per column, in column order: the column name, or, with tables set, a
	 * two-string array {table, column}. JDBC columns start at 1, hence i + 1.
	 */
	public static Object[] getHeadings(ResultSet rs, boolean tables) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		Object[] headings = new Object[meta.getColumnCount()];
		for (int i = 0; i < meta.getColumnCount(); i++) {
			if (tables) {
				String[] col = new String[2];
				col[0] = meta.getTableName(i + 1);
				col[1] = meta.getColumnName(i + 1);
				headings[i] = col;
			}
			else {
				headings[i] = meta.getColumnName(i + 1);
			}
		}
		return headings;
	}

	/**
	 * Reads at most |limit| rows starting from the cursor's current position. A positive limit
	 * moves forward with next(), a negative one moves backward with previous(), and 0 returns only
	 * the row under the cursor without moving it. Moving backward needs a scrollable ResultSet.
	 */
	public static Object[] getLimitedResultData(int limit, ResultSet rs, boolean getAsStrings) throws Exception {

		boolean valid;
		ArrayList data = new ArrayList();
		int columnTypes[] = getColumnTypes(rs);

		valid = false;

		if (limit == 0) {
			Object[] row = getRow(rs, columnTypes, getAsStrings);
			data.add(row);
		}
		if (limit > 0) {
			// With limit 3 and two rows left, two rows are added, and the third next() returns
			// false and ends the loop early.
			for (int j = 0; j < limit; j++) {
				valid = rs.next();
				if (!valid)
					break;
				Object[] row = getRow(rs, columnTypes, getAsStrings);
				data.add(row);
			}
		}
		// Each previous() steps back one row, so limit -2 reads the row before the cursor and then
		// the one before that.
		if (limit < 0) {
			for (int j = 0; j > limit; j--) {
				valid = rs.previous();
				if (!valid)
					break;
				Object[] row = getRow(rs, columnTypes, getAsStrings);
				data.add(row);
			}
		}
		// null means the very first move already failed, for example next() at the end of the
		// data. Limit 0 never returns null, because its row is always added.
		if ((data.size() == 0) && !valid)
			return null;
		return data.toArray(new Object[data.size()]);

	}

	/**
	 * Reads forward from the current cursor to the end. With showColumnHeadings, the first element
	 * is the heading array from getHeadings, followed by one Object[] per row, so an empty result
	 * with headings gives a one-element array.
	 */
	public static Object[] getAllResultData(ResultSet rs, boolean getAsStrings, boolean showColumnHeadings) throws Exception {
		boolean valid;
		// The first next() runs before the headings are read. Column names come from getMetaData,
		// which does not depend on the cursor, so an empty result still yields its headings.
		valid = rs.next();
		ArrayList data = new ArrayList();
		if (showColumnHeadings) data.add(getHeadings(rs, false));
		int columnTypes[] = getColumnTypes(rs);
		while (valid) {
			Object[] row = getRow(rs, columnTypes, getAsStrings);
			data.add(row);
			valid = rs.next();
		}
		return data.toArray(new Object[data.size()]);
	}

	/**
	 * Converts the row under the cursor into an Object[] with one slot per entry in columnTypes,
	 * either all as strings or according to each column's SQL type.
	 */
	private static Object[] getRow(ResultSet rs, int columnTypes[], boolean getAsStrings) throws Exception {
		
		// create the row that we will fill with the columns
		int cc = columnTypes.length;
		Object[] row = new Object[cc];
		
		if (getAsStrings) {
			// if we just want the values returns as strings
			// then loop through, get the strings, and return them.
			for (int j=0; j<cc; j++) {
				// getString is used for every column, so binary and date columns come back as
				// driver-formatted text rather than as SQLBinary or SQLDateTime.
				row[j] = rs.getString(j+1);
			}
		} else {
			// want specific types
			
			for (int j = 0; j < cc; j++) {
				int ct = columnTypes[j];

				// check for java types that will get auto-converted into wolfram lang
				
				if (ct == Types.INTEGER || ct == Types.NUMERIC || ct == Types.BIT
						|| ct == Types.FLOAT || ct == Types.DOUBLE || ct == Types.TINYINT 
						|| ct == Types.DECIMAL || ct == Types.REAL || ct == Types.SMALLINT
						|| ct == Types.BIGINT || ct == Types.BOOLEAN) {
					// Numeric and boolean columns are left as the driver's Java objects, for
					// example Integer, BigDecimal or Boolean.
					row[j] = rs.getObject(j + 1);
				}
				else if (ct == Types.BINARY || ct == Types.VARBINARY || ct == Types.LONGVARBINARY) {
					byte[] bytes = rs.getBytes(j+1);
					if (bytes != null) {
						int[] ints = new int[bytes.length];
						for (int idx=0; idx < bytes.length; idx++)
						{
							// Java bytes are signed, so negative values are shifted up by 256: -56
							// becomes 200, which undoes the shift made when binding SQLBinary
							// parameters.
							if (bytes[idx] < 0) ints[idx] = bytes[idx] + 256;
							else ints[idx] = bytes[idx];
						}
						// The ints are packed into one Expr vector as the single part of
						// SQLBinary, the packed form processSQLStatement accepts on input.
						row[j] = new Expr(SYM_SQLBINARY, new Expr[] {new Expr(ints)});
					}
					else row[j] = SYM_NULL;
				}
				else if (ct == Types.DATE) {
					Date date = rs.getDate(j+1);
					if (date != null) {
						// Calendar reads the fields in the default time zone, and its months start
						// at zero, so one is added: a March date yields {year, 3, day}.
						Calendar cal = Calendar.getInstance();
					    cal.setTime(new java.util.Date(date.getTime()));
						row[j] = new Expr(SYM_SQLDATETIME, new Expr[] {new Expr(new Expr(Expr.SYMBOL, "List"), new Expr[] {new Expr(cal.get(Calendar.YEAR)),
								    new Expr(cal.get(Calendar.MONTH)+1),
								    new Expr(cal.get(Calendar.DATE))})});
					}
					else row[j] = SYM_NULL;
				}
				else if (ct == Types.TIME) {
					Time time = rs.getTime(j+1);
					if (time != null) {
						Calendar cal = Calendar.getInstance();
					    cal.setTime(new java.util.Date(time.getTime()));
						// Only the hour, minute and whole second are kept; the date part of the
						// Time is dropped.
						row[j] = new Expr(SYM_SQLDATETIME, new Expr[] {new Expr(new Expr(Expr.SYMBOL, "List"), new Expr[] {new Expr(cal.get(Calendar.HOUR_OF_DAY)),
								    new Expr(cal.get(Calendar.MINUTE)),
								    new Expr(cal.get(Calendar.SECOND))})});
					}
					else row[j] = SYM_NULL;
				}
				else if (ct == Types.TIMESTAMP) {
					Timestamp ts = rs.getTimestamp(j+1);
					if (ts != null) {
						Calendar cal = Calendar.getInstance();
					    // The seconds are always a real, because an int plus a double is a double.
					    // Second 30 with 500000000 nanos gives 30.5, and zero nanos give 30.0, a
					    // form processSQLStatement accepts for input.
					    cal.setTime(new java.util.Date(ts.getTime()));
						// seconds carry the fractional nanoseconds as a double
						row[j] = new Expr(SYM_SQLDATETIME, new Expr[] {new Expr(new Expr(Expr.SYMBOL, "List"), new Expr[] {new Expr(cal.get(Calendar.YEAR)),
								    new Expr(cal.get(Calendar.MONTH)+1),
								    new Expr(cal.get(Calendar.DATE)),
								    new Expr(cal.get(Calendar.HOUR_OF_DAY)),
								    new Expr(cal.get(Calendar.MINUTE)),
								    new Expr(cal.get(Calendar.SECOND)+
								    		new Integer(ts.getNanos()).doubleValue()/1e9)})});
					}
					else row[j] = SYM_NULL;
				}
				else {// try getting strings 
					// Any other type, such as a character column, is read as text. Text starting
					// with SQLExpr[ is wrapped in ToExpression so that it can become an expression
					// again instead of staying a string.
					String val = rs.getString(j+1);
					if (val != null && val.startsWith("SQLExpr[")) 
						row[j] = new Expr(new Expr(Expr.SYMBOL, "ToExpression"), new Expr[] {new Expr(val)});
					else
						row[j] = val;
				}
			}

		}

		return row;
	}

	/**
	 * Reads the java.sql.Types code for each column once, so getRow needs no metadata call per
	 * row. Index j holds the code for column j + 1.
	 */
	private static int[] getColumnTypes(ResultSet rs) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		int cc = meta.getColumnCount();
		int columnTypes[] = new int[cc];
		for (int j = 0; j < cc; j++) {
			columnTypes[j] = meta.getColumnType(j + 1);
		}
		return columnTypes;
	}

	/**
	 * Returns two arrays of the same length: data[0] holds the property names and data[1] the
	 * matching values at the same index. Adding or removing a property means changing both lists
	 * at the same position; otherwise every later name is paired with the wrong value.
	 */
	public static Object[] getConnectionMetaData(Connection conn) throws Exception {
		Object[] data = new Object[2];
	    DatabaseMetaData metaData = conn.getMetaData();
	    
	    // Get Default Transaction Isolation Level data
	    String defaultTIL = "Undefined";
	    // Any isolation code not listed, including TRANSACTION_NONE, keeps the name Undefined.
	    switch (metaData.getDefaultTransactionIsolation()) {
		    case Connection.TRANSACTION_READ_UNCOMMITTED:
		    	defaultTIL = "ReadUncommitted";
		    	break;
		    case Connection.TRANSACTION_SERIALIZABLE:
		    	defaultTIL = "Serializable";
		    	break;
		    case Connection.TRANSACTION_READ_COMMITTED:
		    	defaultTIL = "ReadCommitted";
		    	break;
		    case Connection.TRANSACTION_REPEATABLE_READ:
		    	defaultTIL = "RepeatableRead";
		    	break;
	    }
	    
	    // Get SQL State Type data
	    String sqlStateType = "Undefined";
	    // A driver that reports a state type other than SQL99 or XOpen gets Undefined.
	    switch (metaData.getSQLStateType()) {
		    case DatabaseMetaData.sqlStateSQL99:
		    	sqlStateType = "SQL99";
		    	break;
		    case DatabaseMetaData.sqlStateXOpen:
		    	sqlStateType = "XOpen";
		    	break;
	    }	    
	    
	    data[0] = new Object[] {
	    		"AllProceduresAreCallable",
	    		"AllTablesAreSelectable",
	    		"CatalogSeparator",
	    		"CatalogTerm",
	    		"DatabaseMajorVersion",
	    		"DatabaseMinorVersion",
	    		"DatabaseProductName",
	    		"DatabaseProductVersion",
	    		"DataDefinitionCausesTransactionCommit",
	    		"DataDefinitionIgnoredInTransactions",
	    		"DefaultTransactionIsolationLevel",
	    		"DeletesAreDetectedForForwardOnly",
	    		"DeletesAreDetectedForScrollInsensitive",
	    		"DeletesAreDetectedForScrollSensitive",
	    		"DoesMaxRowSizeIncludeBlobs",
	    		"DriverMajorVersion",
	    		"DriverMinorVersion",
	    		"DriverName",
	    		"DriverVersion",
	    		"ExtraNameCharacters",
	    		"IdentifierQuoteString",
	    		"InsertsAreDetectedForForwardOnly",
	    		"InsertsAreDetectedForScrollInsensitive",
	    		"InsertsAreDetectedForScrollSensitive",
	    		"IsCatalogAtStartOfTableName",
	    		"JDBCMajorVersion",
	    		"JDBCMinorVersion",
	    		"LocatorsUpdateCopy",
	    		"MaxBinaryLiteralLength",
	    		"MaxCatalogNameLength",
	    		"MaxCharLiteralLength",
	    		"MaxColumnNameLength",
	    		"MaxColumnsInGroupBy",
	    		"MaxColumnsInIndex",
	    		"MaxColumnsInOrderBy",
	    		"MaxColumnsInSelect",
	    		"MaxColumnsInTable",
	    		"MaxConnections",
	    		"MaxCursorNameLength",
	    		"MaxIndexLength",
	    		"MaxProcedureNameLength",
	    		"MaxRowSize",
	    		"MaxSchemaNameLength",
	    		"MaxStatementLength",
	    		"MaxStatements",
	    		"MaxTableNameLength",
	    		"MaxTablesInSelect",
	    		"MaxUserNameLength",
	    		"NullPlusNonNullIsNull",
	    		"NullsAreSortedAtEnd",
	    		"NullsAreSortedAtStart",
	    		"NullsAreSortedHight",
	    		"NullsAreSortedLow",
	    		"NumericFunctions",
	    		"OthersDeletesAreVisibleForForwardOnly",
	    		"OthersDeletesAreVisibleForScrollInsensitive",
	    		"OthersDeletesAreVisibleForScrollSensitive",
	    		"OthersInsertsAreVisibleForForwardOnly",
	    		"OthersInsertsAreVisibleForScrollInsensitive",
	    		"OthersInsertsAreVisibleForScrollSensitive",
	    		"OthersUpdatesAreVisibleForForwardOnly",
	    		"OthersUpdatesAreVisibleForScrollInsensitive",
	    		"OthersUpdatesAreVisibleForScrollSensitive",
	    		"OwnDeletesAreVisibleForForwardOnly",
	    		"OwnDeletesAreVisibleForScrollInsensitive",
	    		"OwnDeletesAreVisibleForScrollSensitive",
	    		"OwnInsertsAreVisibleForForwardOnly",
	    		"OwnInsertsAreVisibleForScrollInsensitive",
	    		"OwnInsertsAreVisibleForScrollSensitive",
	    		"OwnUpdatesAreVisibleForForwardOnly",
	    		"OwnUpdatesAreVisibleForScrollInsensitive",
	    		"OwnUpdatesAreVisibleForScrollSensitive",
	    		"ProcedureTerm",
	    		"ReadOnly",
	    		"SchemaTerm",
	    		"SearchStringEscape",
	    		"SQLKeywords",
	    		"SQLStateType",
	    		"StoresLowerCaseIdentifiers",
	    		"StoresLowerCaseQuotedIdentifiers",
	    		"StoresMixedCaseIdentifiers",
	    		"StoresMixedCaseQuotedIdentifiers",
	    		"StoresUpperCaseIdentifiers",
	    		"StoresUpperCaseQuotedIdentifiers",
	    		"StringFunctions",
	    		"SupportsAlterTableWithAddColumn",
	    		"SupportsAlterTableWithDropColumn",
	    		"SupportsANSI92EntryLevelSQL",
	    		"SupportsANSI92FullSQL",
	    		"SupportsANSI92IntermediateSQL",
	    		"SupportsBatchUpdates",
	    		"SupportsCatalogsInDataManipulation",
	    		"SupportsCatalogsInIndexDefinitions",
	    		"SupportsCatalogsInPrivilegeDefinitions",
	    		"SupportsCatalogsInProcedureCalls",
	    		"SupportsCatalogsInTableDefinitions",
	    		"SupportsColumnAliasing",
	    		"SupportsConvert",
	    		"SupportsCoreSQLGrammar",
	    		"SupportsCorrelatedSubqueries",
	    		"SupportsDataDefinitionAndDataManipulationTransactions",
	    		"SupportsDataManipulationTransactionsOnly",
	    		"SupportsDifferentTableCorrelationNames",
	    		"SupportsExpressionsInOrderBy",
	    		"SupportsExtendedSQLGrammar",
	    		"SupportsForwardOnlyResultSetReadOnlyConcurrency",
	    		"SupportsForwardOnlyResultSetType",
	    		"SupportsForwardOnlyResultSetUpdatableConcurrency",
	    		"SupportsFullOuterJoins",
	    		"SupportsGetGeneratedKeys",
	    		"SupportsGroupBy",
	    		"SupportsGroupByBeyondSelect",
	    		"SupportsGroupByUnrelated",
	    		"SupportsIntegrityEnhancementFacility",
	    		"SupportsLikeEscapeClause",
	    		"SupportsLimitedOuterJoins",
	    		"SupportsMinimumSQLGrammar",
	    		"SupportsMixedCaseIdentifiers",
	    		"SupportsMixedCaseQuotedIdentifiers",
	    		"SupportsMultipleOpenResults",
	    		"SupportsMultipleResultSets",
	    		"SupportsMultipleTransactions",
	    		"SupportsNamedParameters",
	    		"SupportsNonNullableColumns",
	    		"SupportsOpenCursorsAcrossCommit",
	    		"SupportsOpenCursorsAcrossRollback",
	    		"SupportsOpenStatementsAcrossCommit",
	    		"SupportsOpenStatementsAcrossRollback",
	    		"SupportsOrderByUnrelated",
	    		"SupportsOuterJoins",
	    		"SupportsPositionedDelete",
	    		"SupportsPositionedUpdate",
	    		"SupportsResultSetHoldCursorsOverCommitHoldability",
	    		"SupportsResultSetCloseCursorsAtCommitHoldability",
	    		"SupportsSavepoints",
	    		"SupportsSchemasInDataManipulation",
	    		"SupportsSchemasInIndexDefinitions",
	    		"SupportsSchemasInPrivilegeDefinitions",
	    		"SupportsSchemasInProcedureCalls",
	    		"SupportsSchemasInTableDefinitions",
	    		"SupportsScrollInsensitiveResultSetReadOnlyConcurrency",
	    		"SupportsScrollInsensitiveResultSetType",
	    		"SupportsScrollInsensitiveResultSetUpdatableConcurrency",
	    		"SupportsScrollSensitiveResultSetReadOnlyConcurrency",
	    		"SupportsScrollSensitiveResultSetType",
	    		"SupportsScrollSensitiveResultSetUpdatableConcurrency",
	    		"SupportsSelectForUpdate",
	    		"SupportsStatementPooling",
	    		"SupportsStoredProcedures",
	    		"SupportsSubqueriesInComparisons",
	    		"SupportsSubqueriesInExists",
	    		"SupportsSubqueriesInIns",
	    		"SupportsSubqueriesInQuantifieds",
	    		"SupportsTableCorrelationNames",
	    		"SupportsReadCommitedTransactionIsolationLevel",
	    		"SupportsReadUncommitedTransactionIsolationLevel",
	    		"SupportsRepeatableReadTransactionIsolationLevel",
	    		"SupportsSerializableTransactionIsolationLevel",
	           	"SupportsTransactions",
	           	"SupportsUnion",
	           	"SupportsUnionAll",
	           	"SystemFunctions",
	           	"TimeDateFunctions",
	    		"UpdatesAreDetectedForForwardOnly",
	    		"UpdatesAreDetectedForScrollInsensitive",
	    		"UpdatesAreDetectedForScrollSensitive",
	    		"URL",
	    		"UserName",
	            "UsesLocalFilePerTable",
	            "UsesLocalFiles"};
	    // Values are boxed as Boolean or Integer, or left as String, in exactly the order of the
	    // names above. Several entries call one method with different result-set types;
	    // deletesAreDetected, for example, is asked for forward-only, scroll-insensitive and
	    // scroll-sensitive in that order.
	    data[1] = new Object[] {
	    		new Boolean(metaData.allProceduresAreCallable()),
	    		new Boolean(metaData.allTablesAreSelectable()),
	    		metaData.getCatalogSeparator(),
	    		metaData.getCatalogTerm(),
	    		new Integer(metaData.getDatabaseMajorVersion()),
	    		new Integer(metaData.getDatabaseMinorVersion()),
	    		metaData.getDatabaseProductName(),
	    		metaData.getDatabaseProductVersion(),
	    		new Boolean(metaData.dataDefinitionCausesTransactionCommit()),
	    		new Boolean(metaData.dataDefinitionIgnoredInTransactions()),
	    		defaultTIL,
	    		new Boolean(metaData.deletesAreDetected(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.deletesAreDetected(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.deletesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.doesMaxRowSizeIncludeBlobs()),
	    		new Integer(metaData.getDriverMajorVersion()),
	    		new Integer(metaData.getDriverMinorVersion()),
	    		metaData.getDriverName(),
	    		metaData.getDriverVersion(),
	    		metaData.getExtraNameCharacters(),
	    		metaData.getIdentifierQuoteString(),
	    		new Boolean(metaData.insertsAreDetected(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.insertsAreDetected(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.insertsAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.isCatalogAtStart()),
	    		new Integer(metaData.getJDBCMajorVersion()),
	    		new Integer(metaData.getJDBCMinorVersion()),
	    		new Boolean(metaData.locatorsUpdateCopy()),
	    		new Integer(metaData.getMaxBinaryLiteralLength()),
	    		new Integer(metaData.getMaxCatalogNameLength()),
	    		new Integer(metaData.getMaxCharLiteralLength()),
	    		new Integer(metaData.getMaxColumnNameLength()),
	    		new Integer(metaData.getMaxColumnsInGroupBy()),
	    		new Integer(metaData.getMaxColumnsInIndex()),
	    		new Integer(metaData.getMaxColumnsInOrderBy()),
	    		new Integer(metaData.getMaxColumnsInSelect()),
	    		new Integer(metaData.getMaxColumnsInTable()),
	    		new Integer(metaData.getMaxConnections()),
	    		new Integer(metaData.getMaxCursorNameLength()),
	    		new Integer(metaData.getMaxIndexLength()),
	    		new Integer(metaData.getMaxProcedureNameLength()),
	    		new Integer(metaData.getMaxRowSize()),
	    		new Integer(metaData.getMaxSchemaNameLength()),
	    		new Integer(metaData.getMaxStatementLength()),
	    		new Integer(metaData.getMaxStatements()),
	    		new Integer(metaData.getMaxTableNameLength()),
	    		new Integer(metaData.getMaxTablesInSelect()),
	    		new Integer(metaData.getMaxUserNameLength()),
	    		new Boolean(metaData.nullPlusNonNullIsNull()),
	    		new Boolean(metaData.nullsAreSortedAtEnd()),
	    		new Boolean(metaData.nullsAreSortedAtStart()),
	    		new Boolean(metaData.nullsAreSortedHigh()),
	    		new Boolean(metaData.nullsAreSortedLow()),
	    		metaData.getNumericFunctions(),
	    		new Boolean(metaData.othersDeletesAreVisible(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.othersDeletesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.othersDeletesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.othersInsertsAreVisible(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.othersInsertsAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.othersInsertsAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.othersUpdatesAreVisible(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.othersUpdatesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.othersUpdatesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.ownDeletesAreVisible(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.ownDeletesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.ownDeletesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.ownInsertsAreVisible(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.ownInsertsAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.ownInsertsAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.ownUpdatesAreVisible(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.ownUpdatesAreVisible(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.ownUpdatesAreVisible(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		metaData.getProcedureTerm(),
	    		new Boolean(metaData.isReadOnly()),
	    		metaData.getSchemaTerm(),
	    		metaData.getSearchStringEscape(),
	    		metaData.getSQLKeywords(),
	    		sqlStateType,
	    		new Boolean(metaData.storesLowerCaseIdentifiers()),
	    		new Boolean(metaData.storesLowerCaseQuotedIdentifiers()),
	    		new Boolean(metaData.storesMixedCaseIdentifiers()),
	    		new Boolean(metaData.storesMixedCaseQuotedIdentifiers()),
	    		new Boolean(metaData.storesUpperCaseIdentifiers()),
	    		new Boolean(metaData.storesUpperCaseQuotedIdentifiers()),
	    		metaData.getStringFunctions(),
	    		new Boolean(metaData.supportsAlterTableWithAddColumn()),
	    		new Boolean(metaData.supportsAlterTableWithDropColumn()),
	    		new Boolean(metaData.supportsANSI92EntryLevelSQL()),
	    		new Boolean(metaData.supportsANSI92FullSQL()),
	    		new Boolean(metaData.supportsANSI92IntermediateSQL()),
	    		new Boolean(metaData.supportsBatchUpdates()),
	    		new Boolean(metaData.supportsCatalogsInDataManipulation()),
	    		new Boolean(metaData.supportsCatalogsInIndexDefinitions()),
	    		new Boolean(metaData.supportsCatalogsInPrivilegeDefinitions()),
	    		new Boolean(metaData.supportsCatalogsInProcedureCalls()),
	    		new Boolean(metaData.supportsCatalogsInTableDefinitions()),
	    		new Boolean(metaData.supportsColumnAliasing()),
	    		new Boolean(metaData.supportsConvert()),
	    		new Boolean(metaData.supportsCoreSQLGrammar()),
	    		new Boolean(metaData.supportsCorrelatedSubqueries()),
	    		new Boolean(metaData.supportsDataDefinitionAndDataManipulationTransactions()),
	    		new Boolean(metaData.supportsDataManipulationTransactionsOnly()),
	    		new Boolean(metaData.supportsDifferentTableCorrelationNames()),
	    		new Boolean(metaData.supportsExpressionsInOrderBy()),
	    		new Boolean(metaData.supportsExtendedSQLGrammar()),
	    		new Boolean(metaData.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)),
	    		new Boolean(metaData.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)),
	    		new Boolean(metaData.supportsFullOuterJoins()),
	    		new Boolean(metaData.supportsGetGeneratedKeys()),
	    		new Boolean(metaData.supportsGroupBy()),
	    		new Boolean(metaData.supportsGroupByBeyondSelect()),
	    		new Boolean(metaData.supportsGroupByUnrelated()),
	    		new Boolean(metaData.supportsIntegrityEnhancementFacility()),
	    		new Boolean(metaData.supportsLikeEscapeClause()),
	    		new Boolean(metaData.supportsLimitedOuterJoins()),
	    		new Boolean(metaData.supportsMinimumSQLGrammar()),
	    		new Boolean(metaData.supportsMixedCaseIdentifiers()),
	    		new Boolean(metaData.supportsMixedCaseQuotedIdentifiers()),
	    		new Boolean(metaData.supportsMultipleOpenResults()),
	    		new Boolean(metaData.supportsMultipleResultSets()),
	    		new Boolean(metaData.supportsMultipleTransactions()),
	    		new Boolean(metaData.supportsNamedParameters()),
	    		new Boolean(metaData.supportsNonNullableColumns()),
	    		new Boolean(metaData.supportsOpenCursorsAcrossCommit()),
	    		new Boolean(metaData.supportsOpenCursorsAcrossRollback()),
	    		new Boolean(metaData.supportsOpenStatementsAcrossCommit()),
	    		new Boolean(metaData.supportsOpenStatementsAcrossRollback()),
	    		new Boolean(metaData.supportsOrderByUnrelated()),
	    		new Boolean(metaData.supportsOuterJoins()),
	    		new Boolean(metaData.supportsPositionedDelete()),
	    		new Boolean(metaData.supportsPositionedUpdate()),
	    		new Boolean(metaData.supportsResultSetHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT)),
	    		new Boolean(metaData.supportsResultSetHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT)),
	    		new Boolean(metaData.supportsSavepoints()),
	    		new Boolean(metaData.supportsSchemasInDataManipulation()),
	    		new Boolean(metaData.supportsSchemasInIndexDefinitions()),
	    		new Boolean(metaData.supportsSchemasInPrivilegeDefinitions()),
	    		new Boolean(metaData.supportsSchemasInProcedureCalls()),
	    		new Boolean(metaData.supportsSchemasInTableDefinitions()),
	    		new Boolean(metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)),
	    		new Boolean(metaData.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)),
	    		new Boolean(metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)),
	    		new Boolean(metaData.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		new Boolean(metaData.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)),
	    		new Boolean(metaData.supportsSelectForUpdate()),
    		    new Boolean(metaData.supportsStatementPooling()),
	    		new Boolean(metaData.supportsStoredProcedures()),
	    		new Boolean(metaData.supportsSubqueriesInComparisons()),
	    		new Boolean(metaData.supportsSubqueriesInExists()),
	    		new Boolean(metaData.supportsSubqueriesInIns()),
	    		new Boolean(metaData.supportsSubqueriesInQuantifieds()),
	    		new Boolean(metaData.supportsTableCorrelationNames()),
	    		new Boolean(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)),
	    		new Boolean(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)),
	    		new Boolean(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ)),
	    		new Boolean(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)),
	    		new Boolean(metaData.supportsTransactions()),
	    		new Boolean(metaData.supportsUnion()),
	    		new Boolean(metaData.supportsUnionAll()),
	    		metaData.getSystemFunctions(),
	    		metaData.getTimeDateFunctions(),
	    		new Boolean(metaData.updatesAreDetected(ResultSet.TYPE_FORWARD_ONLY)),
	    		new Boolean(metaData.updatesAreDetected(ResultSet.TYPE_SCROLL_INSENSITIVE)),
	    		new Boolean(metaData.updatesAreDetected(ResultSet.TYPE_SCROLL_SENSITIVE)),
	    		metaData.getURL(),
	    		metaData.getUserName(),
	    		new Boolean(metaData.usesLocalFilePerTable()),
	    		new Boolean(metaData.usesLocalFiles())};
	    
	    // An exception from any single metadata call propagates out of the method, so no partial
	    // result is ever returned.
	    return data;
	}
}
