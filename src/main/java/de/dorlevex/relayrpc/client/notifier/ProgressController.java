/*
 * Tracks remote requests grouped into a tree of controllers and drives one progress entry in
 * Notifyer for the whole tree. Child controllers forward showing, progress and hiding to their
 * parent, so only the root, and only if it has a message, touches Notifyer. The root adds its
 * entry one second after the first attached request, keyed by that request's id. It updates the
 * entry with the average progress of every task in its subtree and removes it once no controller
 * in the tree holds a task. kill calls invokeKill on each task's proxy and empties the task lists.
 */
package de.dorlevex.relayrpc.client.notifier;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Timer;

import de.dorlevex.relayrpc.client.RelayServiceProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProgressController {
	
	private static final int DISPLAY_DELAY = 1000;
	
	/**
	 * One attached request. Its progress starts at 0 and is averaged with the others, then
	 * multiplied by 100 for Notifyer.
	 */
	private static class Task {
		
		RelayServiceProxy proxy;
		int requestId;
		double progress;
	}
	
	private Collection<Task> tasks = new ArrayList<ProgressController.Task>(); 
	private String message;
	private long startTime;
	private Timer showTimer;
	/**
	 * Id under which the root's Notifyer entry is shown, or -1 while no entry is pending or shown.
	 */
	private int firstRequestId = -1;
	private boolean isDisplaying;
	private List<ProgressController> children;
	private ProgressController parent;
	
	public ProgressController( String message ) {
		this( message, null );
	}
	
	public ProgressController( ProgressController parent ) {
		this( null, parent );
	}

	/**
	 * A controller with a parent adds itself to the parent's children, so the parent's average and
	 * task check include its tasks.
	 */
	public ProgressController( String message, ProgressController parent ) {
		startTime = System.currentTimeMillis();
		this.message = message;
		if( parent != null ) {
			this.parent = parent;
			if( parent.children == null ) {
				parent.children = new ArrayList<ProgressController>();
			}
			parent.children.add( this );
		}
	}
	
	/**
	 * Afterwards the parent no longer counts this controller's tasks.
	 */
	public void removeFromParent() {
		if( parent != null ) {
			parent.children.remove( this );
			parent = null;
		}
	}

	public void attachTask( final RelayServiceProxy proxy, final int requestId ) {
		showNotifyer( requestId );
		Task t = new Task();
		t.proxy = proxy;
		t.requestId = requestId;
		tasks.add( t );
	}

	/**
	 * Only the first request after a hide starts the delay timer. If all tasks finish within
	 * DISPLAY_DELAY, stopTimer cancels it and nothing is shown. Roots without a message never show
	 * anything.
	 */
	private void showNotifyer( final int requestId ) {
		if( parent != null ) {
			parent.showNotifyer( requestId );
		} else if( message != null && firstRequestId < 0 && showTimer == null ) {
			firstRequestId = requestId;
			showTimer = new Timer() {
				@Override
				public void run() {
					Notifyer.getInstance().addTask( requestId, Notifyer.TYPE_PROGRESS, message );
				}
			};
			showTimer.schedule( DISPLAY_DELAY );
		} 
	}

	/**
	 * Removes only the first task with this id. The loop breaks right after the removal, so the
	 * iterator is not used again.
	 */
	public void taskFinished( int requestId ) {
		for( Task t : tasks ) {
			if( t.requestId == requestId ) {
				tasks.remove( t );
				break;
			}
		}
		hideNotification();
	}

	public void taskProgressChanged( int requestId, double progress ) {
		for( Task t : tasks ) {
			if( t.requestId == requestId ) {
				t.progress = progress;
				break;
			}
		}
		
		displayProgress();
	}

	private void displayProgress() {
		if( parent != null ) {
			parent.displayProgress();
		} else {
			if( message != null ) {
				// Merges the updates from one event cycle into a single deferred average, so tasks
				// at 0.2 and 0.6 average 0.4 and are sent as 40. If the entry is not shown yet or
				// was already removed, Notifyer finds no bar and ignores the update.
				if( !isDisplaying ) {
					isDisplaying = true;
					Scheduler.get().scheduleDeferred( new Scheduler.ScheduledCommand() {
						@Override
						public void execute() {
							isDisplaying = false;
							List<Task> allTasks = new ArrayList<ProgressController.Task>();
							collectChildTasks(allTasks);
							double totalProgress = 0;
							for( Task t : allTasks ) {
								totalProgress += t.progress;
							}
							totalProgress = totalProgress / (double)allTasks.size();
							long duration = System.currentTimeMillis() - startTime;
							Notifyer.getInstance().changeTaskProgress( firstRequestId, (int)((totalProgress*100)), duration );
						}
					});
				}
			}
		}
	}
	
	private void collectChildTasks(List<Task> allTasks) {
		allTasks.addAll( tasks );
		if( children != null ) {
			for( ProgressController pc : children ) {
				pc.collectChildTasks(allTasks);
			}
		}
	}

	public void hideNotification() {
		if( parent != null ) {
			parent.hideNotification();
		} else if( message != null && !hasTasks() ) {
			Notifyer.getInstance().removeTask( firstRequestId ); 
			firstRequestId = -1;
			stopTimer();
		}
	}

	private boolean hasTasks() {
		if( !tasks.isEmpty() ) return true;
		if( children != null ) {
			for( ProgressController c : children ) {
				if( c.hasTasks() ) return true;
			}
		}
		return false;
	}

	private void stopTimer() {
		if( showTimer != null ) {
			showTimer.cancel();
			showTimer = null;
		} 
	}
	
	/**
	 * Children are killed first, and their hideNotification calls reach the root while its own
	 * tasks still count, so the final call below removes the entry. The proxies are called from a
	 * copy inside a deferred command, because the task list is cleared right away.
	 */
	public void kill() {
		if( children != null ) {
			for( ProgressController pc : children ) {
				pc.kill();
			}
		}
		if( !tasks.isEmpty() ) {
			final List<Task> copy = new ArrayList<ProgressController.Task>( tasks );
			Scheduler.get().scheduleDeferred( new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					for( Task t : copy ) {
						t.proxy.invokeKill( t.requestId );
					}
				}
			});
		}
		tasks.clear();
		hideNotification();
	}
	
}
