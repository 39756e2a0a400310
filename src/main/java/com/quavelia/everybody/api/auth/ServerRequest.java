/*
 * Adds no fields, sending only the authentication data defined by AuthRequest.
 */
package com.quavelia.everybody.api.auth;

import com.quavelia.everybody.data.AuthRequest;

public class ServerRequest extends AuthRequest {
}
