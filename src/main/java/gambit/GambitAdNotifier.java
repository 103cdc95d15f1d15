package gambit;

/**
 * Lazily creates one synchronized shared instance that receives full-screen ad success and
 * failure-code callbacks.
 */
public class GambitAdNotifier
{
	private static GambitAdNotifier instance = null;
	
	public static synchronized GambitAdNotifier getInstance() 
	{
		if (instance == null) 
		{
			instance = new GambitAdNotifier();
		}
		return instance;
	}
	
	public
	void getFullScreenAdResponse()
	{
	}

	public
	void getFullScreenAdResponseFailed(int code)
	{
	}
	
}
