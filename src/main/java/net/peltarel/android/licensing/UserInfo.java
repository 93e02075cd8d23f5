/*
 * Collects the user accounts reported by every available client into one array, delivered through
 * a single callback. Each client is asked in turn, and one shared countdown listener gathers the
 * valid replies until every client has answered.
 */
package net.peltarel.android.licensing;

import android.content.Context;

import java.util.ArrayList;

public final class UserInfo {

	public final String userId, userUid, clientPackageName;

	private UserInfo(String userId, String userUid, String clientPackageName) {
		this.userId = userId;
		this.userUid = userUid;
		this.clientPackageName = clientPackageName;
	}

	@Override
	public String toString() {
		return "User Id: " + userId + ", User Uid: " + userUid + ", Client: "
				+ clientPackageName;
	}

	public static void requestUserInfo(Context ctx, UserInfoCallback back) {

		final Client[] clients = ClientFactory.getClients(ctx);
		// With no clients the callback fires at once with an empty array, since no reply would
		// ever trigger it.
		if (clients.length == 0) {
			back.response(new UserInfo[0]);
			return;
		}

		Client.UserInfoResultListener uirl = new Client.UserInfoResultListener() {

			private int clientSize = clients.length;
			private ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();

			@Override
			public void response(Client client, String userId, String userUid) {
				// A reply with a null or empty id or uid still counts toward completion but adds
				// no entry.
				if (userId != null && userUid != null && userId.length() > 0
						&& userUid.length() > 0) {
					UserInfo userInfo = new UserInfo(userId, userUid,
							client.mPackageName);
					userInfos.add(userInfo);
				}
				if (responseable()) {
					back.response(userInfos.toArray(new UserInfo[userInfos
							.size()]));
				}
			}

			// Synchronized so replies on different threads each decrement once. Only the reply
			// that takes the count from 1 to 0 delivers the result; with 3 clients, that is the
			// third reply.
			private synchronized boolean responseable() {
				return --clientSize == 0;
			}
		};

		String packageName = ctx.getPackageName();
		for (Client c : clients) {
			c.getUserInfo(ctx, packageName, uirl);
		}
	}

	public static interface UserInfoCallback {
		public void response(UserInfo[] userInfos);
	}
}
