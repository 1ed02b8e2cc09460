// Stand-in for the Facebook SDK's GraphResponse (sign-in service, not served): the answer to a Graph request.
package com.facebook;

public class GraphResponse {
}
