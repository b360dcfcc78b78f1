/*
 * Checks that the session functions COUNTRY, LANGUAGE, LOCALE and USER return the values reported
 * by a newly created TestSession. Each test compares the single string from testFunction with the
 * matching getter of that session.
 */
package de.dorlevex.server.test.functions;

import de.dorlevex.server.model.Expression;
import de.dorlevex.server.process.Session;
import de.dorlevex.server.test.TestSession;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public class UserFunctionsTest extends BasicFunctionTestImpl {

  @Test
  public void testCountry() throws Exception {
    Session session = new TestSession();
    Iterator<?> i = testFunction("COUNTRY()", Expression.TYPE_STRING);
    // getCountry gives only the country part of the locale, while LOCALE() below is compared with
    // the full toString form, such as en_US.
    Assert.assertEquals(session.getLocale().getCountry(), i.next());
    Assert.assertFalse(i.hasNext());
  }
 
  @Test
  public void testLanguage() throws Exception {
    Session session = new TestSession();
    Iterator<?> i = testFunction("LANGUAGE()", Expression.TYPE_STRING);
    Assert.assertEquals(session.getLocale().getLanguage(), i.next());
    Assert.assertFalse(i.hasNext());
  }
  
  @Test
  public void testLocale() throws Exception {
    Session session = new TestSession();
    Iterator<?> i = testFunction("LOCALE()", Expression.TYPE_STRING);
    Assert.assertEquals(session.getLocale().toString(), i.next());
    Assert.assertFalse(i.hasNext());
  }
  
  @Test
  public void testUser() throws Exception {
    Session session = new TestSession();
    Iterator<?> i = testFunction("USER()", Expression.TYPE_STRING);
    // The iterator must yield exactly one value, so USER() is expected to give one user name and
    // nothing more.
    Assert.assertEquals(session.getUser(), i.next());
    Assert.assertFalse(i.hasNext());
  }
}
