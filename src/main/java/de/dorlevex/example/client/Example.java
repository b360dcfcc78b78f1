/*
 * Starts the example page as a chain of asynchronous calls. onModuleLoad points both service
 * proxies at the portal path, builds the panel and starts a session; only a non-null session
 * result leads to loadServerInfo, which fills the table and adds the tree's root item. Each
 * ResourceItem fetches its own folder listing and wraps every entry in another ResourceItem, so
 * the tree grows one folder at a time. The status label, table and tree are shared fields written
 * by the callbacks, and fail is the common error path.
 */
package de.dorlevex.example.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import de.dorlevex.relayrpc.client.gui.FastTable;
import de.dorlevex.relayrpc.client.gui.tree.FastTree;
import de.dorlevex.relayrpc.client.gui.tree.FastTreeItem;
import de.dorlevex.relayrpc.client.gui.tree.FastTreeItemImpl;
import de.dorlevex.relayrpc.client.images.RpcImages;
import de.dorlevex.relayrpc.client.notifier.Notifyer;
import de.dorlevex.web.client.portal.service.portal.GWTServerInfo;
import de.dorlevex.web.client.portal.service.portal.PortalServiceAsync;
import de.dorlevex.web.client.portal.service.repository.GWTFileInfo;
import de.dorlevex.web.client.portal.service.repository.RepositoryServiceAsync;

/**
 * Example client of the relay RPC library (host page example.html): logs in to the portal back end
 * (PortalService.startSession, user and password from the URL parameters, default admin/admin),
 * shows PortalService.getServerInfo in a FastTable and the repository, read folder by folder with
 * the relay service RepositoryService.listResources, in a FastTree.
 */
public class Example implements EntryPoint {

	/**
	 * Shows progress, the latest listing count or selected path, and errors; fail adds an error
	 * style that nothing here removes again.
	 */
	private final Label status = new Label();
	private final FastTable infoTable = new FastTable();
	private final FastTree tree = new FastTree();

	@Override
	public void onModuleLoad() {
		// The portal's services are mapped under portal/ (web.xml), not under this module's base
		String base = GWT.getHostPageBaseURL() + "portal/";
		((ServiceDefTarget) PortalServiceAsync.instance).setServiceEntryPoint(base + "PortalService");
		((ServiceDefTarget) RepositoryServiceAsync.instance).setServiceEntryPoint(base + "RepositoryService");

		VerticalPanel panel = new VerticalPanel();
		status.setStyleName("example-Status");
		panel.add(status);
		panel.add(new HTML("<h3>Server info</h3>"));
		panel.add(infoTable);
		panel.add(new HTML("<h3>Repository</h3>"));
		panel.add(tree);
		RootPanel.get("example").add(panel);

		String user = parameter("user", "admin");
		String password = parameter("password", "admin");
		status.setText("Logging in as " + user + " ...");
		PortalServiceAsync.instance.startSession(user, password, false, false, new AsyncCallback<GWTServerInfo>() {
			@Override
			public void onFailure(Throwable caught) {
				fail("Login failed: (1)", caught);
			}

			@Override
			public void onSuccess(GWTServerInfo result) {
				// A null result counts as a refused login, so server info is only requested once a
				// session was granted.
				if (result == null) {
					fail("Login refused", null);
					return;
				}
				loadServerInfo();
			}
		});
	}

	private void loadServerInfo() {
		PortalServiceAsync.instance.getServerInfo(new AsyncCallback<GWTServerInfo>() {
			@Override
			public void onFailure(Throwable caught) {
				fail("Server info failed: (1)", caught);
			}

			@Override
			public void onSuccess(GWTServerInfo info) {
				status.setText("Logged in as " + info.userName);
				infoTable.addRow();
				infoTable.addHeader("Server info");
				infoTable.addHeader("Value");
				addInfo("Product", info.product);
				addInfo("Version", info.version);
				addInfo("Build", info.build);
				addInfo("Server", info.server);
				addInfo("User", info.userName);
				addInfo("Language", info.language);
				addInfo("Administrator", String.valueOf(info.isAdmin));
				addInfo("Mail service", String.valueOf(info.isMailServiceAvailable));

				// Without a root folder from the server, a folder entry for "/" is made so the
				// tree still gets a root whose listing asks for "/".
				GWTFileInfo rootFolder = info.rootFolder;
				if (rootFolder == null) {
					rootFolder = new GWTFileInfo();
					rootFolder.path = "/";
					rootFolder.isFolder = true;
				}
				ResourceItem root = new ResourceItem(rootFolder);
				tree.addItem(root);
				root.setState(tree, true);
			}
		});
	}

	private void addInfo(String name, String value) {
		infoTable.addRow();
		infoTable.add(name);
		// Null values become empty cells so every row keeps its two cells under the two headers.
		infoTable.add(value == null ? "" : value);
	}

	private void fail(String message, Throwable caught) {
		// The placeholder (1) is replaced by the exception message, e.g. "Login failed: (1)" with
		// "timeout" shows "Login failed: timeout"; a null message becomes "null". The notifier
		// receives the message unreplaced, together with the exception.
		status.setText(caught == null ? message : message.replace("(1)", String.valueOf(caught.getMessage())));
		status.addStyleName("example-Error");
		if (caught == null) {
			Notifyer.showError(message);
		} else {
			Notifyer.show(message, caught);
		}
	}

	private static String parameter(String name, String defaultValue) {
		String value = Window.Location.getParameter(name);
		// A missing parameter yields the default, so the example logs in as admin/admin.
		return value == null ? defaultValue : value;
	}

	/**
	 * A folder or a file of the repository; a folder lists its content when it is first opened.
	 */
	private class ResourceItem extends FastTreeItemImpl {

		ResourceItem(GWTFileInfo info) {
			super(info);
			// Files get an empty child array up front so they have no children to load; folders
			// are left to loadChildren.
			if (!info.isFolder) {
				setChildren(new FastTreeItem[0]);
			}
		}

		private GWTFileInfo getInfo() {
			return (GWTFileInfo) getUserObject();
		}

		@Override
		protected ImageResource getIcon() {
			return getInfo().isFolder ? null : RpcImages.instance.icon_info();
		}

		@Override
		protected String getName() {
			GWTFileInfo info = getInfo();
			if (info.title != null) {
				return info.title;
			}
			String path = info.path;
			// Searching from length-2 skips a trailing slash: "/a/b/" finds index 2 and gives
			// "b/", "/a/b" gives "b", and "/" stays "/" because its length is 1.
			int index = path.lastIndexOf('/', path.length() - 2);
			return path.length() > 1 && index != -1 ? path.substring(index + 1) : path;
		}

		@Override
		public void loadChildren(final FastTree fastTree) {
			// Each folder lists its own path; every entry becomes a ResourceItem, so files end as
			// leaves and subfolders can be opened in turn.
			RepositoryServiceAsync.instance.listResources(getInfo().path, "execute", true, false, new AsyncCallback<GWTFileInfo[]>() {
				@Override
				public void onFailure(Throwable caught) {
					fail("Listing " + getInfo().path + " failed: (1)", caught);
				}

				@Override
				public void onSuccess(GWTFileInfo[] result) {
					FastTreeItem[] children = new FastTreeItem[result.length];
					for (int n = 0; n < result.length; n++) {
						children[n] = new ResourceItem(result[n]);
					}
					// Children are set before render so the redrawn tree shows them; the status
					// then reads e.g. "Logged in; / holds 3 resources".
					setChildren(children);
					fastTree.render();
					status.setText("Logged in; " + getInfo().path + " holds " + result.length + " resources");
				}
			});
		}

		@Override
		protected void onSelect() {
			GWTFileInfo info = getInfo();
			// The date is appended in parentheses only when the entry has one.
			status.setText(info.path + (info.date != null ? " (" + info.date + ")" : ""));
		}
	}
}
