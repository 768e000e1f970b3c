package com.atlassian.studio.streams.crucible;

import com.atlassian.crucible.spi.rpc.RpcAuthService;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * SOAP endpoint, RPC/literal. The numEntries range is enforced by ActivityFeed, which throws
 * IllegalArgumentException outside 1..100.
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC, use = SOAPBinding.Use.LITERAL)
public interface ActivityFeedRpcService extends RpcAuthService {

    /**
     * Returns the recent activity for the given project.
     *
     * @param token  the authentication token
     * @param projectKey optional filter to restrict the activity to a particular project
     * @param numEntries how many items to return.  Currently must be between 1 and 100.
     *
     * @return the recent activity.
     */
    public List<CrucibleActivityItem> getRecentActivity(@WebParam(name = "token") String token,
                                                        @WebParam(name = "projectKey") String projectKey,
                                                        @WebParam(name = "numEntries") int numEntries);

}
