package cn.norrinix.platform.network;

import android.util.Log;

import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 
 * 
 * 
 *         描述：所有的请求都经由改函数处理 .
 * 
 */
public class webservice {
	public static String userCode = "guest";

	public static String userPassWord = "guest";
	public final static String orgcode = "abc";
	public final static String serviceNameSpace = "http://www.service.example/ws/";
	public final static String serviceURL = "/mobile/mobileservice.asmx";

	public final static String method = "MobileActionStr";

	public static String getWsData(String usercode, String password,
			String command) {
		return getWsData(AppConstants.SOCKET_IP, usercode, password, command);
	}

	public static String getWsData(String ip, String usercode, String password,
			String command) {
		String retData = "";
		String address = "";
		try {
			// A null user code or password is treated as a logged-out account, while empty strings
			// get the wrong-parameters reply; neither case contacts the server.
			if (usercode != null && password != null) {
				if (command.equals("") || usercode.equals("")
						|| password.equals("")) {
					retData = "{\"ResData\": null,"
							+ "\"ResDetails\": \"参数提供有误，无法执行. \"," + "\"ResStatus\": 0}";
				} else {
					if (AppConstants.Debug) {
						Log.i("EGIM_Webservice", command);
					}
					// 调用WebService的方法名
					SoapObject rpc = new SoapObject(serviceNameSpace, method);
					rpc.addProperty("userCode", usercode);
					rpc.addProperty("userPassWord", password);
					rpc.addProperty("orgCode", orgcode);
					rpc.addProperty("userCommand", command);

					address = "http://" + ip + serviceURL;
					// 实例化HttpTransportSE对象
					HttpTransportSE ht = new HttpTransportSE(address, 15 * 1000);
					ht.debug = true;

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.bodyOut = rpc;
					// 设置是否调用的是.Net开发的WebService
					envelope.dotNet = true;
					envelope.setOutputSoapObject(rpc);
					// The SOAPAction is the namespace followed by the method name; the body
					// carries the four properties added above.
					ht.call(serviceNameSpace + method, envelope);

					Object result = envelope.getResponse();

					// A null response makes toString throw, which the catch below turns into the
					// connection-failure reply.
					retData = result.toString();
				}
			} else {
				// 参数不合法
				String str_command = Tool.splitStringByKeyword(command,
						"<command>", "</command>");
				String ret_xml=Tool.splitStringByKeyword(command,
						"<get_xml>", "</get_xml>");
				if (ret_xml.equals("1")) {
					retData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><NorriNix><response>"
							+ "<command>"
							+ str_command
							+ "</command>"
							+ "<ResStatus>0</ResStatus><ResDetails>帐号已经退出，无法使用。"
							+ "</ResDetails>"
							+ "</response></EGood>";
				} else {
					retData = "{\"ResData\": null,"
							+ "\"ResDetails\": \"帐号已经退出，无法使用。\","
							+ "\"ResStatus\": 0}";
				}
			}
		} catch (Exception e) {
			// Any failure during the call, including a timeout, yields a ResStatus 0 reply with
			// the same XML-or-JSON choice as above.
			if (AppConstants.Debug) {
				Log.e("EGIM_Webservice", "无法连接服务器");
			}
			e.printStackTrace();
			String str_command = Tool.splitStringByKeyword(command,
					"<command>", "</command>");
			String ret_xml=Tool.splitStringByKeyword(command,
					"<get_xml>", "</get_xml>");
			if (ret_xml.equals("1")) {
				retData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><NorriNix><response>"
						+ "<command>"
						+ str_command
						+ "</command>"
						+ "<ResStatus>0</ResStatus><ResDetails>无法连接服务器，请检查您的网络是否正常开启。"
						+ "</ResDetails>"
						+ "</response></EGood>";
			} else {
				retData = "{\"ResData\": null,"
						+ "\"ResDetails\": \"无法连接服务器，请检查您的网络是否正常开启。\","
						+ "\"ResStatus\": 0}";
			}
		}
		return retData;
	}
}
