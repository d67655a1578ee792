/*
 * Parses an XML stream of response elements into Response objects with the platform pull parser.
 * getDatas walks the events in order. START_DOCUMENT creates the list, a response start tag opens
 * a new Response, known child tags are copied into it with nextText, and the response end tag
 * appends it. Any exception ends parsing quietly, and the list collected so far is returned.
 */
package com.welvelix.client.util;

import android.util.Xml;

import com.welvelix.client.entity.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * @desc pull解析人员信息
 */

public class PullPersonService {
	public static List<Response> getDatas(InputStream inStream) {
		// Stays null if setInput or the first event throws before START_DOCUMENT, so callers must
		// handle a null result.
		List<Response> resList = null;
		Response currentPerson = null;
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						resList = new ArrayList<Response>();
						break;
					case XmlPullParser.START_TAG:
						if ("response".equals(parser.getName())) {
							currentPerson = new Response();
						}
						// Tags outside a response element are ignored.
						if (currentPerson == null) break;
							
						if ("ResStatus".equals(parser.getName())) {
							// A non-numeric ResStatus or issys throws and ends parsing; for
							// example, if the third response is bad, the first two are returned
							// and the third is dropped.
							currentPerson.setResstatus(new Short(parser.nextText()));
						}
						if ("ResDetails".equals(parser.getName())) {
							currentPerson.setResdetails(parser.nextText());
						}
						if ("command".equals(parser.getName())) {
							currentPerson.setCommand(parser.nextText());
						}
						if ("file_type".equals(parser.getName())) {
							currentPerson.setFile_type(parser.nextText());
						}
						if ("send_user".equals(parser.getName())) {
							currentPerson.setSend_user(parser.nextText());
						}
						if ("to_user".equals(parser.getName())) {
							currentPerson.setTo_user(parser.nextText());
						}
						if ("content".equals(parser.getName())) {
							currentPerson.setContent(parser.nextText());
						}
						if ("send_time".equals(parser.getName())) {
							currentPerson.setSend_time(parser.nextText());
						}
						if ("issys".equals(parser.getName())) {
							currentPerson.setIssys(new Integer(parser.nextText()));
						}
						break;
					case XmlPullParser.END_TAG:
						if ("response".equals(parser.getName())) {
							// The element is appended only at its end tag, so a response cut short
							// by an error never reaches the list.
							resList.add(currentPerson);
							currentPerson = null;
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// 解析出错时返回已解析的部分
		}
		return resList;
	}

}
