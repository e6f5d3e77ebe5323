/*
 * Has no fields beyond its serial version, so every instance is alike.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

/**
 * A received push message as kept in PangoData. Nothing reads its content.
 */
public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;
}
