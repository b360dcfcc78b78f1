package de.dorlevex.web.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.dorlevex.RunningServer;
import de.dorlevex.ws.clients.RepositoryServiceImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * The cron job of the server started as the README does: a crontab of the admin, due every minute,
 * exports the sample report to a file and mails it to an SMTP server on the port of the context's
 * mail session; its inactive entry and its entry for assertions only do nothing. The timer runs
 * every 60 s, so this takes one to two minutes.
 */
public class CronTimerTaskIT {

	/** The sample report (server/repository/sales.query, named "Sales"). */
	private static final String QUERY = "sales";

	private static final String NAME = "Sales";

	@Test
	public void crontabExportsAndMailsTheReport() throws Exception {
		String url = RunningServer.ensureStarted();
		File folder = new File("target/cron-it").getAbsoluteFile();
		File events = new File("server/work/events.csv");
		folder.mkdirs();
		for (File file : folder.listFiles())
			file.delete();
		GreenMail smtp = new GreenMail(new ServerSetup(smtpPort(), null, ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		RepositoryServiceImpl repository = new RepositoryServiceImpl(url, "admin", "admin");
		String due = "active=\"true\" pattern=\"* * * * *\" query=\"" + QUERY + "\"";
		String crontab = "<crontab active=\"true\" user=\"admin\" password=\"admin\">"
				+ "<export " + due + " format=\"csv\" path=\"" + folder + "/%NAME%_%TIMESTAMP%.csv\"/>"
				+ "<export " + due + " format=\"xml\" path=\"" + folder + "/asserted.xml\" onassertion=\"true\"/>"
				+ "<export active=\"false\" pattern=\"* * * * *\" query=\"" + QUERY + "\" format=\"xml\" path=\"" + folder + "/inactive.xml\"/>"
				+ "<send " + due + " format=\"excel\" from=\"iolap@localhost\" recipients=\"reports@localhost\" topic=\"%NAME% by cron\">The report</send>"
				+ "</crontab>";
		long start = System.currentTimeMillis();
		repository.storeResource(".crontabs/admin.crontab", crontab.getBytes(StandardCharsets.UTF_8));
		try {
			// the next run of the timer (at most 60 s away) exports, then mails
			assertTrue("no mail", smtp.waitForIncomingEmail(150000 - (System.currentTimeMillis() - start), 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(NAME + " by cron", mail.getSubject());
			assertEquals("reports@localhost", mail.getAllRecipients()[0].toString());
			MimeMultipart parts = (MimeMultipart) mail.getContent();
			assertEquals("The report", parts.getBodyPart(0).getContent());
			BodyPart attachment = parts.getBodyPart(1);
			assertEquals(NAME + ".xls", attachment.getFileName());
			try (InputStream in = attachment.getInputStream(); HSSFWorkbook xls = new HSSFWorkbook(in)) {
				String text = new ExcelExtractor(xls).getText();
				assertTrue(text, text.contains("Hardware\tDesktop\t150.00\t520.00"));
			}

			String[] exported = folder.list();
			assertEquals(1, exported.length);
			assertTrue(exported[0], exported[0].matches(NAME + "_\\d{14}\\.csv"));
			assertTrue(Files.readString(new File(folder, exported[0]).toPath()).contains("\"Hardware\";\"Desktop\";150;520"));

			// the event log writes its queue every 60 s; its lines begin with their time
			String since = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(start));
			String log = "";
			while (!(log.contains("QUERY_EXPORT") && log.contains("MAIL_SEND")) && System.currentTimeMillis() - start < 150000) {
				Thread.sleep(1000);
				if (events.exists())
					log = Files.readAllLines(events.toPath()).stream().filter(l -> l.substring(1).compareTo(since) >= 0).collect(Collectors.joining("\n"));
			}
			assertTrue(log, log.matches("(?s).*\"QUERY_EXPORT\",[^\\n]*\"" + QUERY + "\",\"CSV\",\\d+,\"null\".*"));
			assertTrue(log, log.matches("(?s).*\"MAIL_SEND\",[^\\n]*\"" + QUERY + "\",\"\\[reports@localhost\\]\",\\d+,\"null\".*"));
		} finally {
			smtp.stop();
			repository.deleteResource(".crontabs/admin.crontab");
		}
		assertFalse(new File(folder, "inactive.xml").exists());
		assertFalse(new File(folder, "asserted.xml").exists());
	}

	/** The port of the context's mail session (mail/Session). */
	private static int smtpPort() throws Exception {
		String context = Files.readString(new File("src/main/webapp/META-INF/context.xml").toPath());
		Matcher m = Pattern.compile("mail\\.smtp\\.port=\"(\\d+)\"").matcher(context);
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}
}
