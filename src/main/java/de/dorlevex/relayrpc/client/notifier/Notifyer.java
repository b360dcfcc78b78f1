/*
 * Shows short messages, errors and progress entries in one floating panel pinned to the
 * bottom-right corner of the window. Four maps keyed by task id hold each entry's type, text,
 * start time and, for progress entries only, its bar. addTask, changeTaskProgress, removeTask and
 * removeAllTasks edit these maps and call refresh, which batches the changes into one deferred
 * display that rebuilds every row. Messages and errors expire after DELAY milliseconds; progress
 * entries stay until they are removed. The panel is a lazily built singleton that attaches itself
 * to the root panel on first display and is detached on window close.
 */
package de.dorlevex.relayrpc.client.notifier;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;

import de.dorlevex.relayrpc.client.gui.FastTable;
import de.dorlevex.relayrpc.client.gui.ProgressBar;
import de.dorlevex.relayrpc.client.images.RpcImages;

import java.util.Map;
import java.util.TreeMap;

public class Notifyer extends Composite implements ResizeHandler, CloseHandler<Window> {

	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_ERROR = 2;
	public static final int TYPE_PROGRESS = 3;
	public static final int DELAY = 5000;

	/**
	 * Created on the first getInstance call and reset to null by onClose, so a later call builds a
	 * fresh panel.
	 */
	private static Notifyer instance;

	/**
	 * These are TreeMaps, so display lists entries in ascending id order, and the shared id -1
	 * used by the static show methods sorts before any non-negative id.
	 */
	private Map<Integer, Integer> taskTypes = new TreeMap<Integer, Integer>();
	private Map<Integer, String> taskTexts = new TreeMap<Integer, String>();
	private Map<Integer, ProgressBar> taskProgress = new TreeMap<Integer, ProgressBar>();
	private Map<Integer, Long> taskStart = new TreeMap<Integer, Long>();
	private FastTable table;
	private ScrollPanel container;
	/**
	 * True while a deferred display is pending, so many changes in one event cycle cause a single
	 * rebuild.
	 */
	private boolean isDisplaying;

	/**
	 * Every static show method uses id -1, so a new message replaces whichever message or error is
	 * currently shown under that id.
	 */
	public static void show(Throwable error) {
		getInstance().addTask( -1, TYPE_ERROR, ErrorHelper.cleanMessage( error ) );
	}

	public static void show(String text, Throwable error) {
		if( text == null ) {
			show( error );
			return;
		} 
		String errorMessage = ErrorHelper.cleanMessage(error);
		// Replaces the placeholder (n) or {n} with the cleaned error text for n = 1, 2, ...,
		// stopping at the first number that has no placeholder. For example, "Save failed: {1}"
		// with the error "disk full" becomes "Save failed: disk full".
		for( int n = 1; n < Integer.MAX_VALUE; n++ ) {
			int index = text.indexOf("("+n+")" );
			if( index == -1 ) {
				index = text.indexOf("{"+n+"}" );
			}
			if( index == -1 ) {
				break;
			} 
			// Skipping index + 3 drops the three characters of a placeholder such as {1}.
			text = text.substring(0, index ) + errorMessage + text.substring( index + 3 );
		}
		getInstance().addTask( -1, TYPE_ERROR, text );
	}

	public static void show(String text) {
		getInstance().addTask( -1, TYPE_MESSAGE, text );
	}

	public static void showError(String text) {
		getInstance().addTask( -1, TYPE_ERROR, text );
	}

	public static void clear() {
		getInstance().removeAllTasks();
	}
	
	public static Notifyer getInstance() {
		if( instance == null ) instance = new Notifyer();
		return instance;
	}

	private Notifyer() {
		// Setup failures are only logged, so getInstance still returns an instance whose fields
		// may be unset.
		try {
			container = new ScrollPanel(); 
			initWidget( container );
			setStyleName("rpc-Notifyer");
			table = new FastTable();
			container.add( table );
			Window.addResizeHandler( this );
			Window.addCloseHandler( this );
		} catch( Throwable e ) {
			GWT.log("Unable to initialize Notifyer", e );
		}
	}

	@Override
	public void onClose(CloseEvent<Window> event) {
		// The singleton is cleared only when the panel is attached; an instance that was never
		// displayed stays cached.
		if( isAttached() ) {
			RootPanel.get().remove( this );
			instance = null;
		}
		
	}
	
	/**
	 * Putting an existing id overwrites its text, type and start time, which is how a repeated id
	 * replaces the shown entry. Entries that are not progress entries get a timer that fires DELAY
	 * ms later.
	 */
	public void addTask( final int id, int type, String text ) {
		final long start = System.currentTimeMillis();
		taskTexts.put( id, text );
		taskTypes.put( id, type );
		taskStart.put( id, start );
		if( type == TYPE_PROGRESS ) {
			ProgressBar progressBar = new ProgressBar( 100, null );
			taskProgress.put( id, progressBar );
		} else {
			new Timer() {
				@Override
				public void run() {
					// Only removes the task this timer was started for, not a newer one with the same id.
					Long current = taskStart.get( id );
					if( current != null && current == start ) {
						removeTask( id );
					}
				}
			}.schedule( DELAY );
		}
		refresh();
	}

	/**
	 * The duration argument is ignored and replaced by the time since the entry's addTask call, so
	 * 12,400 ms shows "12s". Ids without a progress bar, including removed ones, are ignored.
	 */
	public void changeTaskProgress(int id, int progress, long duration ) {
		ProgressBar progressBar = taskProgress.get( id );
		if( progressBar != null ) {
			progressBar.setValue( progress );
			long start = taskStart.get( id );
			duration = System.currentTimeMillis() - start;
			int seconds = (int)(duration / 1000);
			progressBar.setText( seconds+"s" );
			refresh(); 
		} 
	}

	/**
	 * Unknown ids are a no-op, so late timers and repeated removals cause no refresh.
	 */
	public void removeTask( int id ) {
		if( taskTypes.containsKey( id ) ) {
			taskProgress.remove( id );
			taskTypes.remove( id );
			taskTexts.remove( id );
			taskStart.remove( id );
			refresh();
		}
	}

	private void refresh() {
		if( !isDisplaying ) {
			isDisplaying = true;
			Scheduler.get().scheduleDeferred( new Scheduler.ScheduledCommand() {
				@Override
				public void execute() {
					isDisplaying = false;
					display();
				}
			});
		}
	}

	/**
	 * Rebuilds every row from the maps. With no entries, the panel is only hidden and stays
	 * attached.
	 */
	private void display() {
		table.clear();
		if( taskTexts.isEmpty() ) {
			setVisible( false );
			return;
		}
		RpcImages img = RpcImages.instance;
		for( int id : taskTypes.keySet() ) {
			int type = taskTypes.get( id );
			String text = taskTexts.get( id );
			String style = null;
			Image image = null;
			switch( type ) {
			case TYPE_MESSAGE:
				style = "info";
				image = new Image( img.icon_info() );
				break;
			case TYPE_ERROR:
				style = "error";
				image = new Image(img.icon_error() );
				break;
			case TYPE_PROGRESS:
				style = "progress";
				image = new Image( GWT.getModuleBaseURL()+"rpc/icon_loading.gif" );
				break;
			}
			FastTable taskTable = new FastTable();
			taskTable.add( image );
			// Progress rows add the bar and start a new row before the text, and the icon gets a
			// row span of two.
			if( type == TYPE_PROGRESS ) {
				taskTable.setRowSpan( 2 );
				taskTable.add(taskProgress.get( id ) );
				taskTable.addRow();
			}
			taskTable.add( text );
			SimplePanel container = new SimplePanel();
			container.setStyleName("notification");
			container.addStyleName( style );
			container.setWidget( taskTable );
			table.addRow();
			table.add( container );
		}
		// The first attachment is hidden so the panel can be measured before it becomes visible.
		if( !isAttached() ) {
			RootPanel.get().add( this );
			setVisible( false );
		}
		// Deferred so the new rows are laid out before their height is read. The height is capped
		// at 250px and at the window height minus 100; a 400px table in a 300px-high window gives
		// min(400, 250) = 250, then min(200, 250) = 200px.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				setVisible( true );
				int height = Math.min( table.getOffsetHeight(), 250 );
				height = Math.min( Window.getClientHeight() - 100, height );
				container.setHeight( height + "px");
				onResize( null );
			}
		});
	}

	@Override
	public void onResize(ResizeEvent event) {
		try {
			if( isAttached() ) {
				// Offsets from the right and bottom edges: in a 1200px-wide window, a 300px-wide
				// panel gets x = 900, so its left edge lands at 889.
				int x = Window.getClientWidth() - getOffsetWidth();
				int y = Window.getClientHeight() - getOffsetHeight();
				RootPanel.get().setWidgetPosition(this, x - 11, y - 12 );
			}
		} catch( Throwable e ) {
			GWT.log("Unable to relocate notifyer", e	);
		}
	}

	/**
	 * Pending expiry timers later find no start time and do nothing.
	 */
	public void removeAllTasks() {
		taskTypes.clear();
		taskProgress.clear();
		taskTexts.clear();
		taskStart.clear();
		refresh();
	}

}
