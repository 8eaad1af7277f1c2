import java.util.TimerTask;

public class GameLoopTask extends TimerTask
{

	public GameLoopTask(TombRaiderMIDlet m)
	{
		this.m = m;
	}

	public final synchronized void run()
	{
		int time = (int)System.currentTimeMillis();
		while(m.isUpdating() || m.isPainting()) ;
		m.setUpdating(true);
		// Run fixed 100 ms steps until the game has caught up with the start time
		while(lastTickTime == 0 || time - lastTickTime >= 100)
		{
			m.tick();
			if(lastTickTime == 0)
				lastTickTime = (int)System.currentTimeMillis();
			else
				lastTickTime += 100;
		}

		m.setUpdating(false);
		m.gameCanvas.flushKeys();
	}

	public TombRaiderMIDlet m;
	public int lastTickTime;
}
