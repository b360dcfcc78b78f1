/*
 * Records one event in the event log, passing the constructor's values unchanged together with the
 * session of the process that runs it.
 */
package de.dorlevex.ws.query.impl;

import de.dorlevex.server.eventlog.EventLog;
import de.dorlevex.server.process.IOlapProcess;

public class LogEventImpl extends BasicWorkerImpl {
	private int _event;
	
	private String _model;
	
	private String _query;
	
	private String _message;

	private long _duration;

	private String _errorMessage;

	public LogEventImpl(int event, String model, String query, String message, long duration, String errorMessage) {
		super("Log event");
		_event = event;
		_model = model;
		_query = query;
		_message = message;
		_duration = duration;
		_errorMessage = errorMessage;
	}
	
	@Override
	public void perform(IOlapProcess process) throws Throwable {
		// The session is taken from the process given to perform, not from the constructor
		// arguments.
		EventLog.log(_event, process.getSession(), _model, _query, _message, _duration, _errorMessage);
	}
}
