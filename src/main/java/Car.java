import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Car extends MIDlet implements Runnable {
	GameCanvas gameCanvas;				// 自定义的游戏画布
	Thread gameThread;					// 游戏线程
	public static boolean running=false;		// 游戏主循环的标志
	// 启动应用程序，初始化游戏画布和线程并启动线程
	protected final void startApp(){
		// Called again when the platform resumes the MIDlet: the canvas and its thread go on.
		if (gameCanvas != null) return;
		gameCanvas= new GameCanvas();
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameThread=new Thread(this);
		// Set before the thread starts, so the loop does not exit on its first check.
		running=true;
		gameThread.start();
	}
	// 游戏线程的运行方法，主循环
	public final void run(){
		while(running){			
			gameCanvas.tickFrame();	 
		}		
		// Reached once running is false; the game thread then asks for the MIDlet to be destroyed.
		notifyDestroyed();
	}
	// 它是为了在接受到电话或应用程序之外的其他事件时暂停当前应用程序的执行。
	protected final void pauseApp() {
	      
	}
	// 当应用程序退出时，销毁应用程序的资源
	protected final void destroyApp(boolean arg) {
		gameCanvas.releaseImages();	  
	}
}
