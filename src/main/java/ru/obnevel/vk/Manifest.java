/*
 * Holds the app's permission name for cloud-to-device messages.
 */
package ru.obnevel.vk;

public final class Manifest {
	public static final class permission {

		public static final String C2D_MESSAGE = "ru.obnevel.vk.permission.C2D_MESSAGE";
	}
}
