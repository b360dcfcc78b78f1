/*
 * Server-side query service for the report portal: each public method takes a client request,
 * hands the actual computation to the back-end query service from getQueryService(), and turns the
 * answer into client-facing data such as outlines, HTML table files, chart URLs, title sizes, key
 * lists or suggestion arrays, or exports and mails it. Table, chart and geo-chart calls share one
 * path: pull the queries out of the source block XML, marshal each, run calcQuery, unmarshal,
 * apply metrics, append the result to the block's content, then render the block. Longer calls
 * register a named process with startProcessWithID and stop it in a finally block. Progress goes
 * to the current thread through setProgress when that thread is an ExecutorThread. Failures are
 * passed to showError and rethrown to the client as a GWTException, mostly via reduceError.
 */
package de.dorlevex.web.server;

import de.dorlevex.relayrpc.server.ExecutorThread;
import de.dorlevex.util.graphics.TextSizeDetector;
import de.dorlevex.web.client.portal.service.GWTException;
import de.dorlevex.web.client.portal.service.query.ChartInfo;
import de.dorlevex.web.client.portal.service.query.GeoChartInfo;
import de.dorlevex.web.client.portal.service.query.HtmlTableInfo;
import de.dorlevex.web.client.portal.service.query.QueryService;
import de.dorlevex.web.client.portal.service.query.ReportTitleInfo;
import de.dorlevex.web.server.export.ResultExporter;
import de.dorlevex.web.server.processor.BlockProcessor;
import de.dorlevex.web.server.processor.CommentProcessor;
import de.dorlevex.web.server.processor.Filter;
import de.dorlevex.web.server.processor.MultipleQueryProcessor;
import de.dorlevex.web.server.servlets.ResourceLoaderImpl;
import de.dorlevex.web.server.transform.AgentInfo;
import de.dorlevex.web.server.transform.ChartHelper;
import de.dorlevex.web.server.transform.GeoChartHelper;
import de.dorlevex.web.server.transform.HtmlTableTransformer;
import de.dorlevex.web.server.transform.MetricProcessor;
import de.dorlevex.web.server.transform.request.CachedRequest;
import de.dorlevex.web.server.util.EnvironmentHelper;
import de.dorlevex.ws.data.ExpressionInfo;
import de.dorlevex.ws.data.KeyInfo;
import de.dorlevex.ws.data.ValueResult;
import de.dorlevex.xml.data.query.CommentType;
import de.dorlevex.xml.data.query.MultiplequeryType;
import de.dorlevex.xml.data.query.QueryType;
import de.dorlevex.xml.data.result.BlockType;
import de.dorlevex.xml.data.result.MultipleresultType;
import de.dorlevex.xml.data.result.ResultType;
import de.dorlevex.xml.data.result.RtextType;
import de.dorlevex.xml.data.result.SeriesType;
import de.dorlevex.xml.data.result.ValueType;
import de.dorlevex.xml.util.XMLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;

import org.jibx.runtime.JiBXException;
import org.xmlpull.mxp1_serializer.MXSerializer;

public class QueryServiceImpl extends BasicServiceImpl implements QueryService
{
	
	/**
	 * Returns null for a null query before any process is started; otherwise runs a
	 * MultipleQueryProcessor for the user of the current session, passing false where export,
	 * sendMail and calcPreview pass true.
	 */
	public MultipleresultType calcQueryOutline(String folder,String reportName,MultiplequeryType query, String queryString,boolean manuallyTriggered)
		throws GWTException
	{
		try
		{
			if (query==null)
				return null;
			// The new process is started with the current request's process ID as second argument,
			// and the processor then runs under the returned ID.
			String processID=getQueryService().startProcessWithID("Calc query outline "+reportName,getProcessID());
			try
			{
				// initLog is called right before each processor of that kind is built, here and in
				// every other method that builds one.
				MultipleQueryProcessor.initLog();
				MultipleQueryProcessor mqp=new MultipleQueryProcessor(
					getQueryService(),getRepositoryService(),processID,
					queryString,query,
					folder,reportName,
					false,EnvironmentHelper.getUserName(getThreadLocalSession()),manuallyTriggered
				);
				return mqp.process();
			}
			finally
			{
				// In finally so the process is stopped whether or not process() throws; an
				// exception then reaches the outer catch.
				getQueryService().stopProcess(processID);
			}
		}
		catch(Throwable e)
		{
			showError(e);
			// Any Throwable, including runtime errors, is logged via showError and turned into a
			// GWTException by reduceError before it reaches the client.
			throw reduceError(e);
		}
	}
	
	public BlockType calcBlockOutlineXML(String folder,String reportName,String model,
		String blockSource,String queryString,
		boolean calcSelector,boolean calcData,boolean hasParent) throws GWTException
	{
		try
		{
			// Only JiBXException from parsing is caught here, since calcBlockOutline already
			// handles its own failures and throws GWTException.
			de.dorlevex.xml.data.query.BlockType block=XMLHelper.unmarshal(blockSource,de.dorlevex.xml.data.query.BlockType.class);
			return calcBlockOutline(
				folder,reportName,model,
				block,queryString,
				calcSelector,calcData,hasParent
			);
		}
		catch(JiBXException e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
			
	public BlockType calcBlockOutline(String folder,String reportName,String model,
		de.dorlevex.xml.data.query.BlockType block,String queryString,
		boolean calcSelector,boolean calcData,boolean hasParent) throws GWTException
	{
		try
		{
			String processID=getQueryService().startProcessWithID("Calc block outline "+reportName,getProcessID());
			try
			{
				// Clears collapse on the object the caller passed in, so the caller's block is
				// changed as well.
				block.setCollapse(null); //bei der Block-Outline kein collapse
				
				BlockProcessor.initLog();
				BlockProcessor bp=new BlockProcessor(
					getQueryService(),getRepositoryService(),processID,
					model,folder,reportName,
					block,calcSelector,calcData,hasParent,true
				);
				// The raw queryString is wrapped in a Filter before the processor evaluates the
				// block against it.
				return bp.process(
					new Filter(queryString)
				);
			}
			finally
			{
				getQueryService().stopProcess(processID);
			}
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	

	public HtmlTableInfo calcTableXML(int windowNumber,String folder,String reportName,
		BlockType block,String sourceBlockXML,
		String queryString,boolean scrollable,String agent)
		throws GWTException
	{
		// getQueries returns an empty array for a block without queries, in which case calcTable
		// writes no file.
		QueryType[] queries=getQueries(sourceBlockXML);
		return calcTable(windowNumber, folder, reportName,
			block, queries, queryString, scrollable,
			agent
		);
	}
	
		
	/**
	 * Runs every query, adds each non-null result to the block and keeps the largest width and
	 * height; only when at least one result came back is the block rendered to a temporary HTML
	 * file whose name, prefixed with "~", is returned in filename, otherwise filename is not set.
	 */
	public HtmlTableInfo calcTable(int windowNumber,String folder,String reportName,
		BlockType block,QueryType[] queries,
		String queryString,boolean scrollable,String agent)
		throws GWTException
	{
		File tmpFile=null;
		
		HtmlTableInfo taskResult=new HtmlTableInfo();
		boolean hasResult=false;
		try
		{
			for (QueryType query:queries)
			{
				// Progress is reset to 0 for each query, so with several queries the reported
				// progress restarts per query; calcQuery's own progress is mapped into the 0.1 to
				// 0.5 band.
				setProgress(0.0);
				String queryXML=XMLHelper.marshalToString(query);
				setProgress(0.1);
				setSubProgressMargins(0.1, 0.5);
				String resultXML=getQueryService().calcQuery(
					getProcessID(),block.model,reportName,
					queryXML,queryString,folder
				);
				setProgress(0.5);
				ResultType result=XMLHelper.unmarshal(resultXML,ResultType.class);
				if (result!=null)
				{
					calcMetrics(result, folder);
					setProgress(0.6);
					// Size is the maximum over all results, e.g. results of 400x300 and 600x200
					// give 600x300.
					taskResult.width=Math.max(taskResult.width,result.width);
					taskResult.height=Math.max(taskResult.height,result.height);
					// Results accumulate in the caller's block object, which is then what the
					// transformer renders.
					block.getContent().add(result);
					hasResult=true;
					setProgress(0.7);
				}
			}
	
			if (hasResult)
			{
				tmpFile=File.createTempFile("result",".html");
				
				// The "~" prefix matches the names returned by export and calcPreview and stripped
				// again by deleteExportFile.
				String fileName="~"+tmpFile.getName();
				taskResult.filename=fileName;
				
				MXSerializer serializer=new MXSerializer();
				OutputStream out=new FileOutputStream(tmpFile);
				try
				{
				// The serializer writes the file in ISO-8859-1.
				serializer.setOutput(out, "iso-8859-1");
	
				setProgress(0.8);
				//TODO beim neuen scroll-namung scrollable entfernen
				AgentInfo agentInfo=new AgentInfo(agent);
	
				String context=this.getThreadLocalContext();
				HtmlTableTransformer htt=new HtmlTableTransformer(
					serializer,windowNumber,context,folder,
					queryString,agentInfo
				);
				htt.addTable(block, scrollable, true);
				serializer.flush();
				}
				finally
				{
					// The stream is closed even when rendering fails, so the temp file can be
					// deleted in the catch below.
					out.close();
				}
			}
	
			setProgress(1.0);
			return taskResult;
		}
		catch(Throwable e)
		{
			// Removes a partly written file on failure; tmpFile is still null if the failure came
			// before createTempFile.
			if(tmpFile!=null)
				tmpFile.delete();
			showError(e);
			throw reduceError(e);
		}
	}
	
	public ChartInfo calcChartXML(String folder,String reportName,BlockType block,
		String sourceBlockXML,String queryString)
		throws GWTException
	{
		QueryType[] queries=getQueries(sourceBlockXML);
		return calcChart(folder, reportName, block, queries, queryString);
	}
	
	/**
	 * Same query loop as calcTable, plus a drill-down flag that is set when any value of any
	 * series in any result carries a link; the chart URL is built from the block even when no
	 * query returned a result.
	 */
	public ChartInfo calcChart(String folder,String reportName,BlockType block,
		QueryType[] queries,
		String queryString)
		throws GWTException
	{
		try
		{
			boolean isDrilldownChart=false;
			int width=0;
			int height=0;
			
			for (QueryType query:queries)
			{
				setProgress(0.0);
				String queryXml=XMLHelper.marshalToString(query);
				setProgress(0.1);
				setSubProgressMargins(0.1, 0.5);
				String resultXML=getQueryService().calcQuery(
					getProcessID(),block.model,reportName,
					queryXml,queryString,folder
				);
				setProgress(0.5);
				ResultType result=XMLHelper.unmarshal(resultXML,ResultType.class);
				setProgress(0.6);
				if (result!=null)
				{
					calcMetrics(result,folder);
	
					//das dieses Diagramm Drilldown-Informationen hat einzutragen,
					//dass dann die Cursor-Form anders ist
					width=Math.max(width,result.width);
					height=Math.max(height,result.height);
					// Checks every value of every series; one linked value is enough to mark the
					// chart as drill-down.
					for (SeriesType series:result.getSeries())
					{
						for (ValueType value:series.getValues())
						{
							if(value.link!=null)
								isDrilldownChart=true;
						}
					}
	
					block.getContent().add(result);
					setProgress(0.7);
				}
			}
	
			ChartHelper chartHelper=new ChartHelper(block);
			setProgress(0.8);
	
			ChartInfo taskResult=new ChartInfo();
			taskResult.width=width;
			taskResult.height=height;
			// The client gets the value returned by CachedRequest for the helper's URL, not the
			// URL itself.
			taskResult.url=CachedRequest.createCacheFromQueryString(getQueryService(),chartHelper.getUrl());
			taskResult.appletCode=chartHelper.getAppletCode();
			taskResult.isDrilldownChart=isDrilldownChart;
			setProgress(1.0);
			
			return taskResult;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	public RtextType calcCommentXML(BlockType block,
		String sourceBlockXML,
		String queryString)
		throws GWTException
	{
		// getComment yields null when the block holds no comment, and that null is passed on to
		// the processor.
		CommentType comment=getComment(sourceBlockXML);
		return calcComment(block,comment,queryString);
	}
	
	public RtextType calcComment(BlockType block,CommentType comment,String queryString) throws GWTException
	{
		try
		{
			// Unlike the table and chart calls, this one runs under its own process, stopped in
			// the finally below.
			String processID=getQueryService().startProcessWithID("Calc comment",getProcessID());
			try
			{
				Filter filter=new Filter(queryString);
				
				CommentProcessor.initLog();
				CommentProcessor cp=new CommentProcessor(
					getQueryService(),getRepositoryService(),processID,
					block.model,null,comment
				);
				return cp.process(filter);
			}
			finally
			{
				getQueryService().stopProcess(processID);
			}
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Hilfsmethode: Queries aus dem xml-Block-Text holen
	 */
	private QueryType[] getQueries(String sourceBlockXML) throws GWTException
	{
		try
		{
			// Keeps only QueryType entries, in document order; any other content of the block is
			// skipped.
			de.dorlevex.xml.data.query.BlockType sourceBlock=XMLHelper.unmarshal(sourceBlockXML,
					de.dorlevex.xml.data.query.BlockType.class);
			List<QueryType> q=new ArrayList<QueryType>();
			for(Object o:sourceBlock.getContent())
				if(o instanceof QueryType)
					q.add((QueryType)o);
			return q.toArray(new QueryType[0]);
		}
		catch(JiBXException e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	/**
	 * Hilfsmethode: Kommentar aus dem xml-Block-Text holen
	 */
	private CommentType getComment(String sourceBlockXML) throws GWTException
	{
		try
		{
			de.dorlevex.xml.data.query.BlockType sourceBlock=XMLHelper.unmarshal(sourceBlockXML,
					de.dorlevex.xml.data.query.BlockType.class);
			// Returns the first CommentType in the block's content, or null if there is none.
			for(Object o:sourceBlock.getContent())
				if(o instanceof CommentType)
					return (CommentType)o;
			return null;
		}
		catch(JiBXException e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
		
	/**
	 * Berechnet ein geo-chart.
	 * folder ist nötig, da wegen der Formatierungsdaten ggf nachgeladen werden
	 * muss.
	 */
	public GeoChartInfo calcGeoChartXML(String folder,String reportName,
		BlockType block,String sourceBlockXML,String queryString,int width,int height)
		throws GWTException
	{
		QueryType[] queries=getQueries(sourceBlockXML);
		return calcGeoChart(folder, reportName, block, queries, queryString, width, height);
	}
	/**
	 * Runs the queries like calcChart, but the returned width and height are the ones passed in,
	 * not derived from the results.
	 */
	public GeoChartInfo calcGeoChart(String folder,String reportName,
		BlockType block,QueryType[] queries,String queryString,int width,int height)
		throws GWTException
	{
		try
		{
			for (QueryType query:queries)
			{
				setProgress(0.0);
				String queryXML=XMLHelper.marshalToString(query);
				setProgress(0.1);
				setSubProgressMargins(0.1, 0.5);
				String resultXML=getQueryService().calcQuery(
						getProcessID(),block.model,reportName,
						queryXML,queryString,folder
				);
				setProgress(0.5);
				ResultType result=XMLHelper.unmarshal(resultXML,ResultType.class);
				setProgress(0.6);
				
				if (result!=null)
				{
					calcMetrics(result,folder);
					block.getContent().add(result);
	
					setProgress(0.7);
				}
			}
			GeoChartHelper chartHelper=new GeoChartHelper(block);
			String url=chartHelper.getUrl();
			setProgress(0.8);
	
			GeoChartInfo taskResult=new GeoChartInfo();
			taskResult.width=width;
			taskResult.height=height;
			taskResult.url=CachedRequest.createCacheFromQueryString(getQueryService(),url);
			setProgress(1.0);
			
			return taskResult;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	

	

	/**
	 * Holt Infos zu einem Expression-string (z.B. Funktionsname der Outer-Expression und deren Typ)
	 * @param expectedType Typ, den das Ergebnis der Expression haben muss
	 * @param typeErrorMessage Nachricht, die bei einem nicht typ-konformen #expectedType# ausgegeben wird
	 * @return null, falls keine Expression angegeben ist
	 * @throws GWTException
	 */
	public ExpressionInfo getExpressionInfo(String model,String expression,
		int expectedType,String typeErrorMessage)
		throws GWTException
	{
		try
		{
			// A null expression yields null without calling the back end.
			if(expression==null)
				return null;
			
			ExpressionInfo info=getQueryService().getExpressionInfo(model, expression);
			// A result whose type is not a subtype of expectedType is rejected with the caller's
			// own message.
			if(!info.checkSubtypeOf(expectedType))
				throw new GWTException(typeErrorMessage);
			return info;
		}
		catch(GWTException e)
		{
			// GWTException is rethrown unchanged so that typeErrorMessage reaches the client as
			// written rather than through reduceError.
			showError(e);
			throw e;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	public String setValue(String model,String coordinate,String value)
		throws GWTException
	{
		try
		{
			return getQueryService().setValue(getProcessID(), model, coordinate, value);
		}
		catch(Throwable e)
		{
			showError(e);
			// Here every failure is wrapped in a new GWTException directly instead of going
			// through reduceError.
			throw new GWTException(e);
		}
	}

	/**
	 * Calculate the query result, export it to a temporary file and return
	 * the URL-encoded file name prefixed with "~".
	 * @throws GWTException
	 */
	public String export(MultiplequeryType query, String queryString, String format, String folder,
			String reportName)
		throws GWTException
	{
		try
		{
			MultipleQueryProcessor.initLog();
			// Runs under the request's process ID rather than a separately started process.
			MultipleQueryProcessor mqp=new MultipleQueryProcessor(
				getQueryService(),getRepositoryService(),getProcessID(),
				queryString,query,
				folder,reportName,
				true,EnvironmentHelper.getUserName(getThreadLocalSession()),true
			);
			MultipleresultType mResult=mqp.process();

			ResultExporter exporter=new ResultExporter(getQueryService(),getProcessID(),mResult,folder,getThreadLocalLocale());
			File dataFile = exporter.export(format);
			String resultPath="~"+dataFile.getName();
			// The "~"-prefixed file name is URL-encoded before it is returned, unlike the name
			// returned by calcPreview.
			resultPath=URLEncoder.encode(resultPath,"ISO_8859_1");
			return resultPath;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Cached for the whole class: the system temp directory, found once by creating a temp file,
	 * taking its parent and deleting the file again.
	 */
	private static File tmpFolder=null;
	public void deleteExportFile(String resultPath) throws GWTException
	{
		try
		{
			if(tmpFolder==null)
			{
				File tmpFile=File.createTempFile("tmp","tmp");
				tmpFolder=tmpFile.getParentFile();
				tmpFile.delete();
			}
	
			//nur den Dateinamen verwenden, damit nichts außerhalb des Temp-Ordners gelöscht wird
			String path=new File(resultPath.substring(1)).getName();
			File file=new File(tmpFolder.getAbsolutePath()+"/"+path);
			// The result of delete is ignored, so a missing file is not reported.
			file.delete();
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Berechnet den Report-Title und ermittelt dessen Breite und Höhe
	 * @return null, falls kein Titel berechnet wurde
	 */
	public ReportTitleInfo calcReportTitle(String model,String fontE,String fontSizeE,
		String expression,String reportFilter,String queryString)
		throws GWTException
	{
		try
		{
			// All three expressions are evaluated in one call with a limit of 1: index 0 is the
			// title, 1 the font name and 2 the font size.
			ValueResult[] result=getQueryService().calcValues(getProcessID(), model,
				queryString, new String[]{expression,fontE,fontSizeE},1
			);
			// No title value means no title info at all, and the font expressions are then
			// ignored.
			if(result==null||result.length==0||result[0]==null||
					result[0].values==null||result[0].values.length==0)
				return null;
			
			ReportTitleInfo info=new ReportTitleInfo();
			info.title=result[0].values[0];
	
			// Falls back to Arial at 16 when the font or size expression gave no result.
			String font="Arial";
			if(result[1]!=null)
				font=result[1].values[0];
			int fontSize=16;
			if(result[2]!=null)
				fontSize=Integer.parseInt(result[2].values[0]);
	
			TextSizeDetector tsd=new TextSizeDetector(info.title,font,fontSize,true,false,0);
			// One pixel is added to the measured text height.
			info.titleHeight=tsd.getHeight()+1;
			info.titleWidth=tsd.getWidth();
			return info;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Berechnet die Query #query#, sorgt dass es exportiert wird, und
	 * verschickt dann das Dokument per Mail an alle Empfänger
	 * @param topic Mail-Betreff
	 * @param body Text im Mail-Rumpf
	 * @param recipients Mail-Adressen der anzuschreibenden
	 */
	public void sendMail(MultiplequeryType query,String queryString,
		String folder,String reportName,String topic,String body,
		String[] recipients, String format)
		throws GWTException
	{
		try
		{
			String userName=EnvironmentHelper.getUserName(getThreadLocalSession());
			
			MultipleQueryProcessor.initLog();
			// Same processor setup as export: request process ID, current user, and both boolean
			// flags true.
			MultipleQueryProcessor mqp=new MultipleQueryProcessor(
				getQueryService(),getRepositoryService(),getProcessID(),
				queryString,query,
				folder,reportName,
				true,userName, true
			);
			MultipleresultType result=mqp.process();
			
			File dataFile=null;
			try
			{
				ResultExporter exporter=new ResultExporter(getQueryService(),getProcessID(),result,folder,getThreadLocalLocale());
				dataFile = exporter.export(format);
				// Topic, body and the configured sender address all get the same %USER%, %TITLE%
				// and %NAME% substitution.
				topic=replacePatterns(topic,result,userName);
				body=replacePatterns(body,result,userName);
				String from=replacePatterns(EnvironmentHelper.getMailFrom(),result,userName);
				String attachmentName=result.name;
				if(attachmentName==null)
					attachmentName="Unnamed";
				// The attachment takes the report name plus the export file's extension, e.g. name
				// "Sales" and file "result123.xlsx" give "Sales.xlsx".
				String fileName=dataFile.getName();
				int index=fileName.lastIndexOf('.');
				String extension=fileName.substring(index);
				attachmentName+=extension;
	
				sendMail(attachmentName, topic,from,recipients, body, dataFile);
			}
			finally
			{
				// The exported file is deleted whether sending succeeded or failed.
				if(dataFile!=null)
					dataFile.delete();
			}
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	/**
	 * Ersetzt in #text# die Patterns %USER%, %TITLE% und %NAME%
	 * @param text Text für Mail-Rumpf usw.
	 * @return Text mit ersetzten Patterns, null falls #text# null ist
	 */
	protected String replacePatterns(String text,MultipleresultType result,String userName)
	{
		if(text==null)
			return null;
		// replaceAll treats the first argument as a regex, so the percent signs are escaped and
		// the replacement is quoted; a null user, title or name replaces the pattern with an empty
		// string.
		text=text.replaceAll("\\%USER\\%",quoteReplacement(userName));
		text=text.replaceAll("\\%TITLE\\%",quoteReplacement(result.title));
		text=text.replaceAll("\\%NAME\\%",quoteReplacement(result.name));
		return text;
	}
	
	//Ersetzungstext wörtlich übernehmen ($ und \ nicht als Gruppenreferenz deuten)
	private static String quoteReplacement(String replacement)
	{
		if(replacement==null)
			return "";
		// Without quoting, a value such as "a$1" would be read as a group reference and throw or
		// change the output.
		return Matcher.quoteReplacement(replacement);
	}
	
	private void sendMail(String queryName,
		String topic,String from,String[] recipients,String body,File tmpFile)
		throws ServletException, NoSuchProviderException, MessagingException, AddressException
	{
		// Fails with ServletException if no mail session is configured, before any connection is
		// opened.
		Session session=EnvironmentHelper.getMailSession();
		if(session==null)
			throw new ServletException("No valid mail-session defined");
		
		Transport transport=session.getTransport();
		// The transport is connected before the message is built and closed in the finally, so a
		// malformed address or other failure still closes the connection.
		transport.connect();
		try
		{
			MimeMessage message=new MimeMessage(session);
			message.setSubject(topic);
			message.setSentDate(new Date());
			//Absenderfeld nur dann ausfüllen, wenn auch ein Wert
			if(from!=null)
				message.setFrom(new InternetAddress(from));
	
			Address recipient=null;
			for(int n=0;n<recipients.length;n++)
			{
				// Every recipient is added as TO; one address that InternetAddress cannot parse
				// aborts the whole mail.
				recipient=new InternetAddress(recipients[n]);
				message.addRecipient(Message.RecipientType.TO,recipient);
			}
	
			Multipart multipart=new MimeMultipart();
	
			// The text part is added only when there is a body, while the attachment part is
			// always added.
			if(body!=null)
			{
	
				MimeBodyPart bodyPart=new MimeBodyPart();
				bodyPart.setText(body);
				multipart.addBodyPart(bodyPart);
			}
	
			MimeBodyPart attachmentPart=new MimeBodyPart();
			attachmentPart.setDataHandler(new DataHandler(new FileDataSource(tmpFile)));
			attachmentPart.setFileName(queryName);
			multipart.addBodyPart(attachmentPart);
	
			message.setContent(multipart);
			
			transport.sendMessage(message,message.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}
	
	/**
	 * Ermittelt für jeden einzelnen keyExpressions eine Liste von KeyInfos
	 * @return Liste von Keys zu jeder keyExpression
	 */
	public KeyInfo[][] calcKeys(String model,String queryString,String[] keyExpressions,
			String[] textExpressions)
		throws GWTException
	{
		try
		{
			// Returns one KeyInfo array per key expression, in the same order; null key
			// expressions leave a null slot.
			if(keyExpressions==null)
				return null;
			
			final int TEXT_LIMIT=10000;
	
			KeyInfo[][] infos=new KeyInfo[keyExpressions.length][];
			for(int n=0;n<keyExpressions.length;n++)
			{
				if(keyExpressions[n]==null)
					continue;
	
				String textExpression=null;
				// Text expressions are used only if the array is at least as long as
				// keyExpressions; otherwise every key is computed without a text expression.
				if(textExpressions!=null && textExpressions.length>=keyExpressions.length)
					textExpression=textExpressions[n];
				KeyInfo[] info=getQueryService().calcKeysWithText(getProcessID(), model,
					queryString, keyExpressions[n], textExpression, TEXT_LIMIT
				);
				infos[n]=info;
			}
			
			return infos;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	public String[][] calcValues(String model,String[] expressions)
			throws GWTException
	{
		try
		{
			if(expressions==null)
				return null;
			final int TEXT_LIMIT=10000;
	
			// No query string is passed here, unlike calcReportTitle and calcKeys.
			ValueResult[] results=getQueryService().calcValues(getProcessID(),
				model,null,expressions,TEXT_LIMIT);
			String[][] result=new String[results.length][];
			for(int n=0;n<results.length;n++)
			{
				// Each row holds the values of the expression at the same index.
				result[n]=results[n].values;
			}
			return result;
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Erzeugt ein PDF mit der Erzeugung von Views zu einer Query
	 */
	public String calcPreview(String folder,String reportName,
		MultiplequeryType query,String queryString,
		String format)
		throws GWTException
	{
		try
		{
			String processID=getQueryService().startProcessWithID("Calc preview "+reportName,getProcessID());
			try
			{
				String userName=EnvironmentHelper.getUserName(getThreadLocalSession());
				
				// Selectors are removed from the caller's query object itself before processing.
				QueryReducer.removeSelectors(query); //Filter werden ignoriert
				
				MultipleQueryProcessor.initLog();
				MultipleQueryProcessor mqp=new MultipleQueryProcessor(
					getQueryService(),getRepositoryService(),processID,
					queryString, query,
					folder,reportName,
					true,userName, true
				);
				MultipleresultType mResult=mqp.process();
		
				// A null processing result gives null instead of a file name.
				if(mResult==null)
					return null;
				
				File tmpFile=File.createTempFile("result",".pdf");
				// The PDF file is not deleted after the call; it stays until the JVM exits or
				// deleteExportFile removes it.
				tmpFile.deleteOnExit(); //beim Beenden der JVM löschen
		
				OutputStream out=new FileOutputStream(tmpFile);
	
				String resultPath;
				try
				{
				ResultExporter exporter=new ResultExporter(getQueryService(),processID,mResult,null,getThreadLocalLocale());
				exporter.export(format,null,tmpFile);
	
				// Returned with the "~" prefix but, unlike export, not URL-encoded.
				resultPath="~"+tmpFile.getName();
				}
				finally
				{
					out.close();
				}
				
				return resultPath;
			}
			finally
			{
				getQueryService().stopProcess(processID);
			}
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}		
	}
	
	public void saveSnapshot(String folder, MultiplequeryType query, String queryString, String exportPath, String name) throws GWTException
	{
	}
	
	private void calcMetrics(ResultType result,String path) throws ServletException
	{
		// The folder path and the resource loader singleton are handed to MetricProcessor, which
		// processes each result before it is added to the block.
		MetricProcessor mp=new MetricProcessor(ResourceLoaderImpl.getInstance(),path);
		mp.process(result);
	}
	
	/**
	 * Berechnet Suggestionproposals
	 * @return Drei Arrays mit ID,Text,Text html
	 * @param searchFromStart Genau am Anfang des Textes suchen (jaja...)
	 * @throws GWTException
	 */
	public String[][] calcSuggestions(String model,String queryString,
		String optionsExpression,String matchExpression,String textExpression,
		String pattern,int limit,boolean searchFromStart)
		throws GWTException
	{
		// Builds one back-end expression whose values come back flattened as id, text, id, text,
		// then filters them against the pattern case-insensitively, marks the first hit in bold
		// HTML and stops at limit entries; the result is three parallel arrays of ids, plain texts
		// and HTML.
		try
		{
			//Zuerst ermitteln, ob optionsExpression einen Dimension-Typ zurückliefert
			//oder nicht. Das unterscheidet, ob im folgenden mit MixedKeys gearbeitet wird,
			//oder mit key-Ergebnissen.
			//Mit optionsExpresion liegt der Key fest (sofern ein Key,
			//ansonsten ein Matchen auf den Kombinierten Text), mit textExpression
			//soll der Text bestimmt werden. Wird keine textExpression angegeben,
			//wird auf den DefaultText zurückgefallen.
			ExpressionInfo expressionInfo=getQueryService().getExpressionInfo(model, optionsExpression);
			boolean isKeyExpression=(expressionInfo.returnDimension!=null);

			String expression=null;
			if(!isKeyExpression) //einfach MixedKey-Berechnung, andernfalls Keys und Texte auf Filter prüfen
			{
				// In the non-key case the back end does no pattern filtering; all filtering
				// happens in the loop below, and searchFromStart has no effect there.
				if(textExpression==null)
					expression="MIX( "+optionsExpression+", DEFAULTTEXT( "+optionsExpression+" ) )";
				else
					expression="MIX( "+optionsExpression+", "+textExpression+" )";
			}
			else //Keys evt gegen matchExpression prüfen
			{
				if(matchExpression!=null)
					optionsExpression="MATCH( "+optionsExpression+", "+matchExpression+")";
				
				String usedTextExpression;
				if(textExpression==null)
					usedTextExpression="DEFAULTTEXT( IVALUE() )";
				else
					usedTextExpression="FIRST( EMPTYASNULL( "+textExpression+
							" ) ) ";
				
				String function=searchFromStart?"STARTSWITH":"CONTAINSTEXT";
				// The pattern is upper-cased and single quotes are doubled for the literal, e.g.
				// "o'neil" becomes 'O''NEIL'; the text expression is upper-cased as well so the
				// match ignores case.
				optionsExpression="MATCH( "+optionsExpression+", "+function+"( TOUPPER( "+
						usedTextExpression+
						" ), '"+pattern.toUpperCase().replace("'", "''")+"' ) )";
				
				//das expression das die Ergebnisse als Key-Text-Paare zurückliefert
				expression="FOREACH( "+optionsExpression+", { IVALUE() } | "+usedTextExpression+" )";
			}
			
			// Only key expressions are limited on the back end; each entry takes two values, hence
			// maxKeys*2.
			int maxKeys=isKeyExpression?limit:Integer.MAX_VALUE;
			ValueResult[] calcResult=
				getQueryService().calcValues(null,
					model,queryString,
					new String[]{expression},
					maxKeys*2);
	
			List<String> ids=new ArrayList<String>();
			List<String> texts=new ArrayList<String>();
			List<String> htmls=new ArrayList<String>();
			// Steps by two over id/text pairs; the n<length-1 check skips a trailing id without a
			// text.
			for(int n=0;n<calcResult[0].values.length;n+=2)
			{
				if(calcResult[0].values[n]!=null && n<calcResult[0].values.length-1)
				{
					String id=calcResult[0].values[n];
					String text=calcResult[0].values[n+1]; //text==null: Wert auf undefined gesetzt
					if(text==null)
						continue;
	
					// Even after the back-end match the first occurrence is searched again, which
					// also filters the non-key case.
					int index=text.toUpperCase().indexOf(pattern.toUpperCase());
					if(index==-1) //Pattern kommt nicht im Text vor
						continue;
					
					int len=pattern.length();
	
					//Teile des Textes, die fett/nicht-fett markiert werden sollen
					String p1=text.substring(0,index);
					String p2=text.substring(index,index+pattern.length());
					//rest
					String p3="";
					if(index+len<text.length())
						p3=text.substring(index+pattern.length());
					ids.add(id);
					texts.add(text);
					// Each part is escaped separately so only the inserted b tags are markup, e.g.
					// text "Berlin" with pattern "er" gives index 1 and "B<b>er</b>lin".
					htmls.add(escapeHtml(p1)+"<b>"+escapeHtml(p2)+"</b>"+escapeHtml(p3));
					if(ids.size()>=limit)
						break;
				}
			}
	
			String[] idsA=ids.toArray(new String[0]);
			String[] textsA=texts.toArray(new String[0]);
			String[] htmlsA=htmls.toArray(new String[0]);
			
			return new String[][]{idsA,textsA,htmlsA};
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	private static String escapeHtml(String s)
	{
		// Replaces the five characters &, <, >, " and ' with entities and copies everything else
		// unchanged.
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Erstellt einen Bookmark-String
	 */
	public String buildBookmarkString(String model,String queryString) throws GWTException
	{
		try
		{
			return getQueryService().buildBookmarkString(model,queryString);
		}
		catch(Throwable e)
		{
			showError(e);
			throw reduceError(e);
		}
	}
	
	/**
	 * Setzt den Berechnungsfortschritt des aktuellen Threads auf #p#,
	 * sofern dieser ein ExecutorThread ist.
	 */
	private void setProgress(double p)
	{
		Thread t=Thread.currentThread();
		// Outside an ExecutorThread the call does nothing, so these methods also run on other
		// threads.
		if(t instanceof ExecutorThread)
		{
			ExecutorThread e=(ExecutorThread)t;
			e.setProgress(p);
		}
	}
	private void setSubProgressMargins(double min,double max)
	{
		Thread t=Thread.currentThread();
		if(t instanceof ExecutorThread)
		{
			ExecutorThread e=(ExecutorThread)t;
			// Sets the band into which the executor maps progress reported by the next back-end
			// call, e.g. 0.1 to 0.5 around calcQuery.
			e.setSubProgressMargins(min, max);
		}
		
	}
}
