/*
 * Runs script macros and single script lines on pods 1 to 3, one worker thread per pod, with a
 * first-in-first-out queue of pending runs for each pod. RunScriptMacro and RunLine start a worker
 * at once when that pod's thread is idle and its queue is empty, and otherwise append to the
 * queue. The constructor starts a Timer thread that wakes every second, takes the executor's lock
 * and starts the next queued run for any pod whose thread has finished. All workers share one
 * ParallaxController, which is connected during construction.
 */
package edu.brivato.themindproject.parallax.controller;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class ScriptExecutorThreaded {
	/**
	 * Single controller shared by every runner thread and by SetServoPosition.
	 */
	private ParallaxController controller;
	
	/**
	 * Worker thread running now, or last run, on each pod; null until that pod gets its first run.
	 */
	private Thread pod1 = null;
	private Thread pod2 = null;
	private Thread pod3 = null;
	
	/**
	 * Pending runs for each pod, oldest first; only changed while holding this executor's lock.
	 */
	private Queue<RunInfo> pod1Queue;
	private Queue<RunInfo> pod2Queue;
	private Queue<RunInfo> pod3Queue;
	
	/**
	 * Queue entry; its exact subclass tells doEvent whether to start a ScriptRunner or a
	 * LineRunner.
	 */
	private class RunInfo {
		public int pod;
		
		public RunInfo(int pod) {
			this.pod = pod;
		}
	}
	
	private class ScriptInfo extends RunInfo {
		public String filename;
		public String macro;
		
		public ScriptInfo(String filename, String macro, int pod) {
			super(pod);
			
			this.filename = filename;
			this.macro = macro;
		}
	}
	
	private class LineInfo extends RunInfo {
		public String text;
		
		public LineInfo(String text, int pod) {
			super(pod);
			
			this.text = text;
		}
	}
	
	public boolean isConnected() {
		return controller.getConnected();
	}
	
	public ScriptExecutorThreaded() {
		// Uses controller index 0.
		this(0);
	}
	
	public ScriptExecutorThreaded(int controllerIndex) {
		pod2 = null;
		pod1 = null;
		
		// Queues are created before the timer thread starts, so doEvent never sees them null.
		pod1Queue = new LinkedList<RunInfo>();
		pod2Queue = new LinkedList<RunInfo>();
		pod3Queue = new LinkedList<RunInfo>();

		controller = new ParallaxController();
		controller.connect(controllerIndex);
		
		// With a 1000 ms poll, a queued run can start up to about a second after the previous run
		// ends.
		Timer timer = new Timer(1000);
		
		Thread t = new Thread(timer);
		t.start();
	}
	
	// Periodically starts the next queued run on each idle pod.
	private class Timer implements Runnable {
		private int ms;
		private boolean run;
		
		public Timer(int sleepMs) {
			ms = sleepMs;
		}
		
		public void stop() {
			run = false;
		}
		
		@Override
		public void run() {
			run = true;
			
			while(run) {
				// Same monitor as the synchronized RunScriptMacro and RunLine, so queue checks and
				// thread swaps don't interleave with new submissions.
				synchronized(ScriptExecutorThreaded.this) {
					doEvent();
				}
				
				try { Thread.sleep(ms); } catch(InterruptedException e) {}
			}
		}
		
		/**
		 * Starts at most one queued run per pod per tick, and only on a pod whose thread exists
		 * and has ended. A pod whose thread is still null is skipped, which is consistent with
		 * submissions: a run on an untouched pod with an empty queue is always started directly,
		 * never queued.
		 */
		public void doEvent() {
			if(pod1 != null && !pod1.isAlive()) {
				if(pod1Queue.size() > 0) {
					// Exact class comparison; any entry that isn't exactly a ScriptInfo is cast to
					// LineInfo.
					if(pod1Queue.peek().getClass() == ScriptInfo.class) {
						ScriptInfo info = (ScriptInfo)pod1Queue.poll();
						
						pod1 = new Thread(new ScriptRunner(controller, info.filename, info.macro, info.pod));
					} else {
						LineInfo info = (LineInfo)pod1Queue.poll();
						
						pod1 = new Thread(new LineRunner(controller, info.pod, info.text));
					}
					
					pod1.start();
				}
			}
			
			if(pod2 != null && !pod2.isAlive()) {
				if(pod2Queue.size() > 0) {
					if(pod2Queue.peek().getClass() == ScriptInfo.class) {
						ScriptInfo info = (ScriptInfo)pod2Queue.poll();
						
						pod2 = new Thread(new ScriptRunner(controller, info.filename, info.macro, info.pod));
					} else {
						LineInfo info = (LineInfo)pod2Queue.poll();
						
						pod2 = new Thread(new LineRunner(controller, info.pod, info.text));
					}
					
					pod2.start();
				}
			}
			
			if(pod3 != null && !pod3.isAlive()) {
				if(pod3Queue.size() > 0) {
					if(pod3Queue.peek().getClass() == ScriptInfo.class) {
						ScriptInfo info = (ScriptInfo)pod3Queue.poll();
						
						pod3 = new Thread(new ScriptRunner(controller, info.filename, info.macro, info.pod));
					} else {
						LineInfo info = (LineInfo)pod3Queue.poll();
						
						pod3 = new Thread(new LineRunner(controller, info.pod, info.text));
					}
					
					pod3.start();
				}
			}
		}
	}
	
	// TODO what if the POD is in fact still running?
	public void SetServoPosition(int pod, int servo, int position) {
		// Sends the position only while the pod has no live worker; otherwise, and for pods
		// outside 1 to 3, the call does nothing.
		if (pod == 1) {
			if(pod1 == null || !pod1.isAlive()) {
				controller.setServoPosition(pod, servo, position);
			}
		} else if (pod == 2) {
			if(pod2 == null || !pod2.isAlive()) {
				controller.setServoPosition(pod, servo, position);
			}
		} else if (pod == 3) {
			if(pod3 == null || !pod3.isAlive()) {
				controller.setServoPosition(pod, servo, position);
			}
		}
	}

	// returns true if started, false if queued
	public synchronized boolean RunScriptMacro(String filename, String macro, int pod) {
		try {
			// Do nothing if the script synax is incorrect.
			if (ScriptExecutor.isScriptSynaxCorrect(filename) != -1) {
				return false;
			}
			
			if (pod == 1) {
				// Starts at once only if nothing is waiting, so earlier queued runs keep their
				// turn ahead of this one.
				if((pod1 == null || !pod1.isAlive()) && pod1Queue.isEmpty()) {
					pod1 = new Thread(new ScriptRunner(controller, filename, macro, pod));
					
					pod1.start();
					
					return true;
				} else {
					pod1Queue.add(new ScriptInfo(filename, macro, pod));
				}
			}
			
			if (pod == 2) {
				if((pod2 == null || !pod2.isAlive()) && pod2Queue.isEmpty()) {
					pod2 = new Thread(new ScriptRunner(controller, filename, macro, pod));
					
					pod2.start();
					
					return true;
				} else {
					pod2Queue.add(new ScriptInfo(filename, macro, pod));
				}
			}
			
			if (pod == 3) {
				if((pod3 == null || !pod3.isAlive()) && pod3Queue.isEmpty()) {
					pod3 = new Thread(new ScriptRunner(controller, filename, macro, pod));
					
					pod3.start();
					
					return true;
				} else {
					pod3Queue.add(new ScriptInfo(filename, macro, pod));
				}
			}
			
			// Reached after queueing, or for a pod number other than 1 to 3, where nothing is
			// started or queued.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	// returns true if started, false if queued
	public synchronized boolean RunLine(String text, int pod) {
		// A line that fails the check returns false with nothing queued, the same result as a
		// queued line.
		if (ScriptExecutor.isLineSyntaxCorrect(text)) {

			if (pod == 1) {
				if((pod1 == null || !pod1.isAlive()) && pod1Queue.isEmpty()) {
					pod1 = new Thread(new LineRunner(controller, pod, text));
					
					pod1.start();
					
					return true;
				} else {
					pod1Queue.add(new LineInfo(text, pod));
				}
			}
			
			if (pod == 2) {
				if((pod2 == null || !pod2.isAlive()) && pod2Queue.isEmpty()) {
					pod2 = new Thread(new LineRunner(controller, pod, text));
					
					pod2.start();
					
					return true;
				} else {
					pod2Queue.add(new LineInfo(text, pod));
				}
			}
			
			if (pod == 3) {
				if((pod3 == null || !pod3.isAlive()) && pod3Queue.isEmpty()) {
					pod3 = new Thread(new LineRunner(controller, pod, text));
					
					pod3.start();
					
					return true;
				} else {
					pod3Queue.add(new LineInfo(text, pod));
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Worker that executes one script line on its pod.
	 */
	private class LineRunner implements Runnable {
		private ParallaxController controller;
		private int pod;
		private String text;
		
		public LineRunner(ParallaxController controller, int pod, String text) {
			this.controller = controller;
			this.pod = pod;
			this.text = text;
		}
		
		@Override
		public void run() {
			ScriptExecutor.runLine(controller, pod, text);
		}
	}
	
	/**
	 * Worker that runs one macro from a script file; an IOException is printed and ends the
	 * thread, after which the Timer can start the pod's next entry.
	 */
	private class ScriptRunner implements Runnable {
		private ParallaxController controller;
		private int pod;
		private String filename;
		private String macro;
		
		public ScriptRunner(ParallaxController controller, String filename, String macro, int pod) {
			this.controller = controller;
			this.pod = pod;
			this.filename = filename;
			this.macro = macro;
		}
		
		@Override
		public void run() {
			try {
				ScriptExecutor.RunScriptMacro(controller, filename, macro, pod);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPodRunning(int pod) {
		if(pod == 1) {
			// Busy while runs are waiting in the pod's queue or ScriptExecutor reports the pod as
			// running; other pod numbers give false.
			if(pod1Queue.size() > 0 || ScriptExecutor.isPod1Running()) {
				return true;
			}
		} else if(pod == 2) {
			if(pod2Queue.size() > 0 || ScriptExecutor.isPod2Running()) {
				return true;
			}
		} else if(pod == 3) {
			if(pod3Queue.size() > 0 || ScriptExecutor.isPod3Running()) {
				return true;
			}
		}
		
		return false;
	}
}
