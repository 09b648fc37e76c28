// Stand-in for the SOAP framework's date helper, which no registry serves: formats a Calendar as
// an xs:dateTime through javax.xml.datatype.
package com.vmware.vim.vmomi.core.soap.impl;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public final class CalendarHelper {
   private CalendarHelper() {
   }

   public static String formatXsdDateTime(Calendar calendar) {
      GregorianCalendar gc = new GregorianCalendar(calendar.getTimeZone());
      gc.setTimeInMillis(calendar.getTimeInMillis());
      try {
         return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc).toXMLFormat();
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }
}
