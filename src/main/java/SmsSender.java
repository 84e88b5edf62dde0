import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

 /**
  * Sends one fixed text message, keyword followed by payloadSuffix, to shortCode, and reports the
  * outcome as one of the STATUS codes.
  */
 public final class SmsSender {
	private final String shortCode;
	private final String keyword;
	private String payloadSuffix = "";
	
	public static final int STATUS_UNSENT = -1;
	/** Status code indicating that message was successfully sent. */
	public static final int STATUS_SUCCESS = 0;
	/** Status code identifying that user has aborted the procedure. */
	public static final int STATUS_CANCELLED = 1;
	/** Status code indicating that message was not sent due to failure. */
	public static final int STATUS_FAILED = 2;

	public SmsSender()
	{
		shortCode="900000";
		keyword="SU";
        String suffix = loadSuffix();
		// A null suffix leaves the empty default in place.
		if (suffix!=null)
		{
        	payloadSuffix = suffix;
		}
	}
	
	private String loadSuffix()
	{
		String result = "APP_ID_PLACEHOLDER";
		
		return result;
	}

	/**
	 * Sends the payment message.
	 * @return 0 on success, 1 if denied by user, 2 on I/O error
	 */
	public int send() 
	{
		return sendSms(shortCode, keyword);
	}
    
	private int sendSms(String shortCode, String keyword) 
	{
		int result = 2;
			
		
		MessageConnection messageConnection = null;
		try 
		{
			String uri = "sms://" + shortCode;
		
			// In MIDP, a denied messaging permission surfaces as SecurityException and is reported
			// as STATUS_CANCELLED.
			messageConnection = (MessageConnection) Connector.open(uri);
			TextMessage message = (TextMessage) 
					messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
		
			message.setAddress(uri);
			message.setPayloadText(keyword + payloadSuffix);
			messageConnection.send(message);
			result = STATUS_SUCCESS;
			
		} catch (SecurityException e)
		{
			result = STATUS_CANCELLED;
			System.out.println("SEND_USERCANCLE");
		} catch (IOException e)
		{
			result = STATUS_FAILED;
			System.out.println("SEND_FAIL");
		} finally 
		{
			// Closing in finally releases the connection on every path. A failed close is only
			// logged and does not change the result.
			try 
			{
				if (messageConnection!=null) 
				{
					messageConnection.close();
				}
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		System.out.println("return result" );
		return result;
	}
}
