/*
 * Reads text from raw resources, assets or a file path into a String decoded as GB2312, and the
 * Decrypt variants also pass that text through jdes.decrypt. Other methods fetch a URL's body with
 * Apache HttpClient, unpack a zipped asset into a directory, and look up resource ids by name. The
 * file readers share one pattern: size a buffer from available(), read once, decode, and return an
 * empty string if any step throws. The class has no fields, so one instance can serve any caller.
 */
package com.zentetor.android.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;

public class LoadData {
	/**
	 * This is an ordinary void method, not a constructor, because it declares a return type;
	 * instances come from the implicit default constructor.
	 */
	public void LoadData(){
		
	}
	
	/**
	 * rawid is a resource id such as R.raw.x, opened through the context's Resources.
	 */
	public String LoadRawFile( Context context, int rawid)  
	{  
	    String str_res;       

	    str_res = "";  
	 
	    try {  

	       InputStream in=context.getResources().openRawResource(rawid);  

	       int length=in.available();  
	       byte [] buffer=new byte[length];  	         
	         
	       in.read(buffer);  
	 
	       // Bytes are interpreted as GB2312, so files saved in another encoding decode into
	       // different characters.
	       str_res = EncodingUtils.getString(buffer,"GB2312");  
	            
	       in.close();  

	       
	       
	    } catch (Exception e) {  
	       e.printStackTrace();  
	    }  

	    return str_res;  
	}  

	/**
	 * If reading fails, the empty string is still passed to decrypt; if decrypt throws, the text
	 * is returned as it was read.
	 */
	public String LoadDecryptRawFile( Context context, int rawid)  
	{  
	    String str_res;       

	    str_res = "";  
	 
	    try {  

	       InputStream in=context.getResources().openRawResource(rawid);  

	       int length=in.available();  
	       byte [] buffer=new byte[length];  	         
	         
	       in.read(buffer);  
	 
	       str_res = EncodingUtils.getString(buffer,"GB2312");  
	            
	       in.close();  

	    } catch (Exception e) {  
	       e.printStackTrace();  
	    }  

	    try{
	    	jdes des=new jdes();
	    	str_res =des.decrypt(str_res);
	    } catch (Exception e) {  
		       e.printStackTrace();  
		}  

	    
	    return str_res;  
	}  

	/**
	 * str_file is a path relative to the assets root, for example "data/list.txt".
	 */
	public String LoadAssetsFile(Context context, String str_file)  
	{  
	    String str_res;       

	    str_res = "";  
	 
	    try {  

	       InputStream in=context.getResources().getAssets().open(str_file);  

	       int lenght=in.available();  
	       byte[]  buffer=new byte[lenght];  
	         
	       in.read(buffer);  
	         
	       str_res= EncodingUtils.getString(buffer,"GB2312");  
	            
	       in.close();  

	    } catch (Exception e) {  
	       e.printStackTrace();  
	    }  
	    return str_res;
	}  
	
	/**
	 * Follows LoadAssetsFile and then decrypts; a decrypt failure leaves the text as it was read.
	 */
	public String LoadDecryptAssetsFile(Context context, String str_file)  
	{  
	    String str_res;       

	    str_res = "";  
	 
	    try {  

	       InputStream in=context.getResources().getAssets().open(str_file);  

	       int lenght=in.available();  
	       byte[]  buffer=new byte[lenght];  
	         
	       in.read(buffer);  
	         
	       str_res= EncodingUtils.getString(buffer,"GB2312");  
	            
	       in.close();  

	    } catch (Exception e) {  
	       e.printStackTrace();  
	    }  

	    try{
	    	jdes des=new jdes();
	    	str_res =des.decrypt(str_res);
	    } catch (Exception e) {  
		       e.printStackTrace();  
		}  

	    return str_res;
	}  

	/**
	 * open_file is a filesystem path opened directly, without going through the context.
	 */
	public String LoadSDFile(Context context, String open_file)  
	{  
	    String str_res;       

	    str_res = "";  
	    try {  
	        InputStream in =new BufferedInputStream(new FileInputStream(new File(open_file)));

	        int lenght=in.available();  
	        byte[]  buffer=new byte[lenght];  
	  
	        in.read(buffer);  
	  
	        str_res= EncodingUtils.getString(buffer,"GB2312");  
	             
	        in.close();  


	    } catch (Exception e) {  
	       e.printStackTrace();  
	    }  
	    return str_res;
	}  
	
	/**
	 * The connect timeout is 3000 ms and the read timeout 5000 ms. Unlike the file readers, errors
	 * propagate to the caller.
	 */
	public String LoadUrlString(Context context, String str_url,String enc)throws Exception {
	    BufferedReader bufferedReader=null;
	    
	    try {  
	    	HttpClient client = new DefaultHttpClient();
	        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
	        
	        HttpParams httpParams = client.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
	        HttpConnectionParams.setSoTimeout(httpParams, 5000);
	        
	        HttpGet request = new HttpGet();
	        request.setHeader("Content-Type", "text/plain; charset=utf-8");
	        
	        request.setURI(new URI(str_url));
	        HttpResponse response = client.execute(request);
	        
	        // enc names the charset used to decode the response body, for example "UTF-8".
	        bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),enc));
	        StringBuffer stringBuffer = new StringBuffer("");
	        String NL = System.getProperty("line.separator");
	        String line = "";
	        while ((line = bufferedReader.readLine()) != null) {
	            // Every line, including the last, gets the platform line separator appended, so a
	            // non-empty result ends with one.
	            stringBuffer.append(line + NL);
	        }
	        bufferedReader.close();
	 
	        String page = stringBuffer.toString();
	    
	        return page;

	    } finally {
	        if (bufferedReader != null) {       
	            try {           
	                // Runs after the normal close as well; any IOException here is only logged.
	                bufferedReader.close();        
	            } catch (IOException e) {           
	            	Log.d("BBB", e.toString());
	            }
	        }
	    }
	}
 
	/**
	 * Each entry is written to outputDirectory plus its name inside the archive, with directory
	 * entries made as folders.
	 */
	public static void unLoaclZip(Context context,String assetName, String outputDirectory) throws IOException {
        //创建解压目标目录
        File file = new File(outputDirectory);
        //如果目标目录不存在，则创建
        if (!file.exists()) {
            file.mkdirs();
        }
        //打开压缩文件
        InputStream inputStream = context.getAssets().open(assetName);
        // ZipInputStream moves through entries in archive order; each getNextEntry call positions
        // reading at the next entry's data.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        //读取一个进入点
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        //使用1Mbuffer
        byte[] buffer = new byte[1024 * 1024];
        //解压时字节计数
        int count = 0;
        //如果进入点为空说明已经遍历完所有压缩包中文件和目录
        while (zipEntry != null) {
            //如果不是目录
            if (!zipEntry.isDirectory()) {
                file = new File(outputDirectory + File.separator + zipEntry.getName());
                // createNewFile needs the parent folder to exist, which holds only when an earlier
                // directory entry or outputDirectory itself supplied it.
                file.createNewFile();
                //将字节流写入文件
                FileOutputStream fos = new FileOutputStream(file);
                // read returns -1 at the end of the current entry, so this loop copies exactly one
                // entry.
                while ((count = zipInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
            } else {
                file = new File(outputDirectory + File.separator + zipEntry.getName());
                System.out.println(zipEntry.getName());
                // mkdir creates only the last path level, so nested folders depend on their parent
                // entries coming first.
                file.mkdir();
            }
            //定位到下一个文件入口
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();
        
	}
	
	/**
	 * Resolves a resource id by name within this app's package, such as ("icon", "drawable");
	 * Resources.getIdentifier returns 0 when no match exists.
	 */
	public int getResourceId(Context context,String Rname,String Rtype){
        return context.getResources().getIdentifier(Rname, Rtype, context.getPackageName());
	}
}
