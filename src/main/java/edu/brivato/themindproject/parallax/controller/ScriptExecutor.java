package edu.brivato.themindproject.parallax.controller;

import edu.brivato.themindproject.parallax.controller.structures.Macro;
import edu.brivato.themindproject.parallax.controller.structures.ScriptRun;
import edu.brivato.themindproject.parallax.controller.structures.ServoPosition;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs script lines and macros against a ParallaxController, one script at a time per pod 1 to 3.
 * A run started while its pod is busy is queued; a run for any other pod number does nothing.
 */
public class ScriptExecutor
{
	/**
	 * Latest time in milliseconds a move on the pod is expected to last. isPodNRunning reports
	 * busy until then, even after the script flag clears. The value is only ever moved later.
	 */
	private static long pod1FinishTime = 0;
	private static long pod2FinishTime = 0;
	private static long pod3FinishTime = 0;
	
	private static boolean pod1ScriptExecuting = false;
	private static boolean pod2ScriptExecuting = false;
	private static boolean pod3ScriptExecuting = false;
	
	private static Queue<ScriptRun> pod1ScriptQueue = new LinkedList<ScriptRun>();
	private static Queue<ScriptRun> pod2ScriptQueue = new LinkedList<ScriptRun>();
	private static Queue<ScriptRun> pod3ScriptQueue = new LinkedList<ScriptRun>();
	
	private static Lock pod1Mutex = new ReentrantLock();
	private static Lock pod2Mutex = new ReentrantLock();
	private static Lock pod3Mutex = new ReentrantLock();
	
	// Whether this thread is running a script, whose call lines run their macros at once
	private static ThreadLocal<Boolean> inScript = ThreadLocal.withInitial(() -> false);
	
	/**
	 * Reads the file twice, once to check syntax and once to build macros. Returns false on a
	 * syntax error and true otherwise, including when no macro has the given name, in which case
	 * nothing runs. Lines outside macro blocks are ignored, and a macro still open at end of file
	 * is never added. If the pod is busy on another thread, the run is queued and this returns at
	 * once.
	 */
	public static boolean RunScriptMacro(ParallaxController controller, String filename, String macro, int pod) throws IOException
	{
		//If the script is incorrect, it returns with the appropriate error
		if(isScriptSynaxCorrect(filename) >= 0)
		{return false;}
		
		String curMacroName = null;
		List<Macro> macros = new ArrayList<Macro>();
		List<String> curMacro = new ArrayList<String>();
		BufferedReader SR = new BufferedReader(new FileReader(filename));
		String line;
		while ((line = SR.readLine()) != null) 
		{
			line = formatLine(line);
			if(line.length() > 6 && line.substring(0, 6).equalsIgnoreCase("macro "))
			{				
				//If a macro was built previously, an error is returned
				//This condition should never happen because isScriptSyntaxCorrect() checks for this
				if(curMacroName != null)
				{SR.close(); return false;}
				
				// The name is everything after "macro " as written. Lookup later ignores case, and
				// the first of duplicate names wins.
				curMacroName = line.substring(6, line.length());
			}
			else if(line.equalsIgnoreCase("endmacro"))
			{
				if(curMacroName == null)
				{SR.close(); return false;}
				
				//Builds the macro and adds it to the list of all macros in the script
				Macro m = new Macro();
				m.name = curMacroName;
				m.lines = curMacro;
				macros.add(m);
				
				//Resets the curMacro to build the next one
				curMacro = new ArrayList<String>();
				curMacroName = null;			
			}
			else if(curMacroName != null)
			{
				//The current line is added to the current macro
				curMacro.add(line);
			}
		}
		SR.close();
		
		//Now that all of the macros have been built, they can be run
		runScript(controller, macros, pod, macro); 
		return true;
	}
	
	public static boolean isPod1Running()
	{
		pod1Mutex.lock();
		boolean retVal = pod1ScriptExecuting || System.currentTimeMillis() < pod1FinishTime;
		pod1Mutex.unlock();
		return retVal;
	}
	
	public static boolean isPod2Running()
	{
		pod2Mutex.lock();
		boolean retVal = pod2ScriptExecuting || System.currentTimeMillis() < pod2FinishTime;
		pod2Mutex.unlock();
		return retVal;
	}
	
	public static boolean isPod3Running()
	{
		pod3Mutex.lock();
		boolean retVal = pod3ScriptExecuting || System.currentTimeMillis() < pod3FinishTime;
		pod3Mutex.unlock();
		return retVal;
	}
	
	/**
	 * Wraps one line as a one-line macro named "main" so it goes through the same per-pod queue.
	 * If the pod is busy, the line is queued and this returns before it runs.
	 */
	public static void runLine(ParallaxController controller, int pod, String line)
	{
		Macro mainMacro = new Macro();
		mainMacro.name = "main";
		mainMacro.lines = new ArrayList<String>();
		mainMacro.lines.add(line);
		List<Macro> macros = new ArrayList<Macro>();
		macros.add(mainMacro);
		runMacro(controller, macros, pod, mainMacro);
	}
	
	/**
	 * This function returns a -1 if the script is syntactically correct, otherwise it returns the number of the line in the file
	 * that has a syntax error
	 * @param filename
	 * @return an integer representing the line number where the first error occurs, an integer of -1 is returned if the script
	 * is syntactically correct
	 * @throws IOException 
	 */
	public static int isScriptSynaxCorrect(String filename) throws IOException
	{
		String curMacro = null;
		BufferedReader SR = new BufferedReader(new FileReader(filename));
		String line;
		// Line numbers are 1-based and count blank lines, so they match the file. A macro left
		// open at end of file is not reported.
		int lineNum = 1;
		while ((line = SR.readLine()) != null) 
		{
			line = formatLine(line);
			
			//Checks each line to make sure it has a correct synax
			//Empty lines are skipped
			if(line.length() > 0)
			{
				if(line.length() > 6 && line.substring(0, 6).equalsIgnoreCase("macro "))
				{				
					//If a macro was built previously, the line returns an error
					if(curMacro != null)
					{SR.close(); return lineNum;}
					
					curMacro = line.substring(6, line.length());
				}
				else if(line.equalsIgnoreCase("endmacro"))
				{
					if(curMacro == null)
					{SR.close(); return lineNum;}
					curMacro = null;
				}
				else if(!isLineSyntaxCorrect(line))
				{
					//The synax of the line is not correct, so the line number is returned
					SR.close();
					return lineNum;
				}
			}
			lineNum++;
		}
		SR.close();
		return -1;
	}
	
	/**
	 * This function verifies the syntax of a single line
	 * @param line
	 * @return boolean indicating whether or not the line is a valid script command
	 */
	public static boolean isLineSyntaxCorrect(String line)
	{
		//Reformats the line to not begin or end with white space
		line = formatLine(line);
		
		//checks each of the command types and if they match, returns true
		if( line.length() >= 11 && line.substring(0, 5).equalsIgnoreCase("move "))
		{return true;}
		else if(line.length() >= 6 && line.substring(0, 5).equalsIgnoreCase("wait "))
		{return true;}
		else if(line.length() >= 9 && line.substring(0, 6).equalsIgnoreCase("power "))
		{return true;}
		else if(line.length() >= 5 && line.substring(0, 5).equalsIgnoreCase("call "))
		{return true;}
		else if(line.length() >= 6 && line.substring(0, 6).equalsIgnoreCase("macro "))
		{return true;}
		else if(line.equalsIgnoreCase("endmacro"))
		{return true;}
		else
		{return false;}
	}
	
	/**
	 * Runs the named macro from the given list of macros
	 */
	private static void runScript(ParallaxController controller, List<Macro> macros, int pod, String macroName)
	{runMacro(controller, macros, pod, macroName);}
	
	/**
	 * A name with no match runs nothing; case is ignored and the first match wins.
	 */
	private static void runMacro(ParallaxController controller, List<Macro> macros, int pod, String macroName)
	{
		//runs the specified macro in the macros list of the given script
		for(Macro m : macros)
		{
			if(m.name.equalsIgnoreCase(macroName))
			{
				runMacro(controller, macros, pod, m);
				break;
			}
		}
	}
	
	private static void runMacro(ParallaxController controller, List<Macro> macros, int pod, Macro macro)
	{	
		// Stays false for pods other than 1..3, so such a run does nothing.
		boolean runNow = false;
		ScriptRun sc = new ScriptRun();
		sc.controller = controller;
		sc.macros = macros;
		sc.pod = pod;
		sc.macro = macro;
		
		ScriptRun sc2;
		// A call line from a running script runs at once on the current thread even though its pod
		// is marked busy. Otherwise it would queue behind the script that issued it.
		boolean called = inScript.get();
		if(pod == 1)
		{
			pod1Mutex.lock();
			if(pod1ScriptExecuting && !called)
			{
				pod1ScriptQueue.add(sc);
				pod1Mutex.unlock();
				return;
			}
			else
			{
				pod1ScriptExecuting = true;
				pod1Mutex.unlock();
				runNow = true;
			}
		}
		else if(pod == 2)
		{
			pod2Mutex.lock();
			if(pod2ScriptExecuting && !called)
			{
				pod2ScriptQueue.add(sc);
				pod2Mutex.unlock();
				return;
			}
			else
			{
				pod2ScriptExecuting = true;
				pod2Mutex.unlock();
				runNow = true;
			}
		}
		else if(pod == 3)
		{
			pod3Mutex.lock();
			if(pod3ScriptExecuting && !called)
			{
				pod3ScriptQueue.add(sc);
				pod3Mutex.unlock();
				return;
			}
			else
			{
				pod3ScriptExecuting = true;
				pod3Mutex.unlock();
				runNow = true;
			}
		}

		if(runNow)
		{
			//Runs each of the lines in the current macro
			inScript.set(true);
			for(String curLine : macro.lines)
			{
				runLineHelper(controller, macros, pod, curLine);
			}
			// Restores the caller's flag. A nested call returns here, so only the outermost run
			// clears the busy flag and starts queued runs.
			inScript.set(called);
			if(called)
			{return;}
			
			//The script has finished, so the pod runs the next queued script
			if(pod == 1)
			{
				// The thread that finishes a run also runs each script queued behind it, through
				// this recursive call, before returning. The mutex is released first so other
				// threads can still queue.
				pod1Mutex.lock();
				pod1ScriptExecuting = false;
				if(pod1ScriptQueue.size() > 0)
				{
					sc2 = pod1ScriptQueue.poll();
					pod1Mutex.unlock();
					runMacro(sc2.controller,sc2.macros,sc2.pod, sc2.macro);
				}
				else
				{pod1Mutex.unlock();}
			}
			else if(pod == 2)
			{
				pod2Mutex.lock();
				pod2ScriptExecuting = false;
				if(pod2ScriptQueue.size() > 0)
				{
					sc2 = pod2ScriptQueue.poll();
					pod2Mutex.unlock();
					runMacro(sc2.controller,sc2.macros,sc2.pod, sc2.macro);
				}
				else
				{pod2Mutex.unlock();}
			}
			else if(pod == 3)
			{
				pod3Mutex.lock();
				pod3ScriptExecuting = false;
				if(pod3ScriptQueue.size() > 0)
				{
					sc2 = pod3ScriptQueue.poll();
					pod3Mutex.unlock();
					runMacro(sc2.controller,sc2.macros,sc2.pod, sc2.macro);
				}
				else
				{pod3Mutex.unlock();}
			}
		}
	}
	
	private static void runLineHelper(ParallaxController controller, List<Macro> macros, int pod, String line)
	{
		//Takes in a line, formats it, then tries to run the line
		line = formatLine(line);
		// The prefixes and minimum lengths match isLineSyntaxCorrect, except that call needs a
		// name of at least one character. "move 1 to 2" is the shortest move at 11 characters.
		// Other lines, blank ones included, are ignored.
		if( line.length() >= 11 && line.substring(0, 5).equalsIgnoreCase("move "))
		{runMove(controller, pod, line.substring(5, line.length()));}
		else if(line.length() >= 6 && line.substring(0, 5).equalsIgnoreCase("wait "))
		{runWait(line.substring(5, line.length()));}
		else if(line.length() >= 9 && line.substring(0, 6).equalsIgnoreCase("power "))
		{runPower(controller, pod, line.substring(6, line.length()));}
		else if(line.length() >= 6 && line.substring(0, 5).equalsIgnoreCase("call "))
		{runMacro(controller, macros, pod, line.substring(5, line.length()));}
	}

	private static void runPower(ParallaxController controller, int pod, String args)
	{
		// Items are comma-separated, such as "1 on, 3 off". Each must be a servo number and on or
		// off, split by exactly one space. "all on" and "all off" count only as the sole item.
		// Power lines do not wait.
		String[] argsArr = args.split(",");
		for(int i = 0; i < argsArr.length; i++)
		{
			//Formats the current string for power on/off commands
			String motorMove = formatLine(argsArr[i]);
			String[] motorMoveArr = motorMove.split(" ");
			if(motorMoveArr.length == 2 && isInteger(motorMoveArr[0]))
			{
				if(motorMoveArr[1].equalsIgnoreCase("on"))
				{controller.powerServoOn(pod, Integer.parseInt(motorMoveArr[0]));}
				else if(motorMoveArr[1].equalsIgnoreCase("off"))
				{controller.powerServoOff(pod,Integer.parseInt(motorMoveArr[0]));}
			}
			else if(argsArr.length == 1 && motorMoveArr.length == 2 && motorMoveArr[0].equalsIgnoreCase("all"))
			{
				if(motorMoveArr[1].equalsIgnoreCase("on"))
				{controller.powerAllServosOn(pod);}
				else if(motorMoveArr[1].equalsIgnoreCase("off"))
				{controller.powerAllServosOff(pod);}
			}
		}	
	}

	
	private static void runWait(String args)
	{
		args = formatLine(args);
		if(isInteger(args))
		{
			try
			{
				// Units are tenths of a second, so "wait 5" sleeps 500 ms. A negative value makes
				// sleep throw IllegalArgumentException, which is caught, so there is no wait; an
				// interrupt ends the wait early.
				Thread.sleep(Integer.parseInt(args) * 100);
			} catch (IllegalArgumentException e) {
			} catch (InterruptedException e) {}
		}
	}
	
	private static void runMove(ParallaxController controller, int pod, String args)
	{
		// With several items, each must be "N to P" and all go to the controller as one batch;
		// items that do not parse are dropped. "all to P" counts only as the sole item.
		String[] argsArr = args.replaceAll(", ", ",").split(",");
		for(int i = 0; i < argsArr.length; i++)
		{
			//Formats each of the arguments
			argsArr[i] = formatLine(argsArr[i]);
		}
		if(argsArr.length != 1)
		{
			List<ServoPosition> positions = new ArrayList<ServoPosition>();
			for(int i = 0; i < argsArr.length; i++)
			{
				String[] motorMoveArr = argsArr[i].split(" ");
				if(motorMoveArr.length == 3 && isInteger(motorMoveArr[0]) && isInteger(motorMoveArr[2]) && motorMoveArr[1].equalsIgnoreCase("to"))
				{
					System.out.println("Setting servo " + motorMoveArr[0] + " to " + motorMoveArr[2] + " on pod " + pod);
					positions.add(new ServoPosition(pod, Integer.parseInt(motorMoveArr[0]), Integer.parseInt(motorMoveArr[2])));
				}
			}
			ServoPosition[] positionsArr = new ServoPosition[positions.size()];
			positions.toArray(positionsArr);
			controller.setServoPositions(positionsArr);
		}
		else
		{
			String[] singleArgsArr = argsArr[0].split(" ");
			if(singleArgsArr.length == 3 && singleArgsArr[1].equalsIgnoreCase("to") && isInteger(singleArgsArr[2]))
			{
				if(isInteger(singleArgsArr[0]))
				{
					System.out.println("Setting servo " + singleArgsArr[0] + " to " + singleArgsArr[2] + " on pod " + pod);
					controller.setServoPosition(pod, Integer.parseInt(singleArgsArr[0]), Integer.parseInt(singleArgsArr[2]));
				}
				else if(singleArgsArr[0].equalsIgnoreCase("all"))
				{
					System.out.println("Setting all servos to " + singleArgsArr[2] + " on pod " + pod);
					controller.setAllServoPositions(pod, Integer.parseInt(singleArgsArr[2]));
				}
			}
		}
		
		long starttime = System.currentTimeMillis();
		//Once all of the positions have been set, the running script on Phoenix is forced to wait
		//until the motors have moved into their destinations
		int runtime = controller.getPodExecTime(pod);
		int totaltime = (int)((System.currentTimeMillis() - starttime)*.0001);
		// For a runtime of 1500 and a totaltime of 0, the sleep is 1400 ms.
		int waitTime = runtime - totaltime - 100;
		if(waitTime > 0)
		{
			try
			{
				Thread.sleep(waitTime);	//Subtract one tenth of a second to account for lag
			} catch (InterruptedException e) {}
			if(pod == 1)
			{
				long finishTime = System.currentTimeMillis() + waitTime;
				if(finishTime > pod1FinishTime)
				{pod1FinishTime = finishTime;}
			}
			else if(pod == 2)
			{
				long finishTime = System.currentTimeMillis() + waitTime;
				if(finishTime > pod2FinishTime)
				{pod2FinishTime = finishTime;}
			}
			else if(pod == 3)
			{
				long finishTime = System.currentTimeMillis() + waitTime;
				if(finishTime > pod3FinishTime)
				{pod3FinishTime = finishTime;}
			}
		}
	}
	
	/**
	 * Accepts anything Integer.parseInt accepts, including a leading sign as in "+5" or "-3".
	 */
	private static boolean isInteger(String str)
	{
		try
		{
			Integer.parseInt(str);
			return true;
		}
		catch(Exception ex)
		{return false;}
	}
	
	/**
	 * Strips leading spaces and tabs, and trailing spaces, tabs, newlines and semicolons, so "
	 * move 1 to 5;  " becomes "move 1 to 5". A line of only whitespace becomes "".
	 */
	private static String formatLine(String line)
	{
		//This function formats the line to not begin and not end with white space and to also not end with a semicolon
		
		//Checks for white space at the beginning of a line
		if(line.length() == 0) return "";
		int beginIndex = 0;
		String subString = line.substring(beginIndex, beginIndex+1);
		// Stops at the last character so the substring call never runs past the end; the trailing
		// loop removes that character. For "   ", begin stops at 2 and end drops to 2.
		while(beginIndex < line.length() - 1 && (subString.equals(" ") || subString.equals("\t")))
		{
			beginIndex++;
			subString = line.substring(beginIndex, beginIndex+1);
		}
		if(line.length() == 0) return "";
		
		//Checks for white space at the end of a line
		int endIndex = line.length();
		subString = line.substring(endIndex - 1, endIndex);
		while(endIndex > beginIndex && (subString.equals(" ") || subString.equals("\t") || subString.equals("\n") || subString.equals(";")))
		{
			endIndex--;
			subString = line.substring(Math.max(endIndex - 1, 0), endIndex);
		}
		if(line.length() == 0) return "";
		
		//Returns the correctly formatted string
		line = line.substring(beginIndex, endIndex);
		return line;
	}
}
