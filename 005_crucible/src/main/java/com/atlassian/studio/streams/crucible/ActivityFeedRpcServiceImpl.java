/*
 * Exposes the activity feed through the SOAP service interface: each call resolves the token to a
 * principal and delegates to an ActivityFeed created from the Spring context when the endpoint is
 * constructed.
 */
package com.atlassian.studio.streams.crucible;

import com.atlassian.crucible.spi.rpc.RpcAuthHelper;
import com.atlassian.crucible.spi.rpc.RpcAuthServiceImpl;
import com.atlassian.crucible.spi.rpc.SecuredRpcService;
import com.cenqua.crucible.model.Principal;
import com.cenqua.fisheye.config.SpringContext;

import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.springframework.beans.factory.annotation.Autowired;

@WebService(endpointInterface = "com.atlassian.studio.streams.crucible.ActivityFeedRpcService")
public class ActivityFeedRpcServiceImpl extends RpcAuthServiceImpl implements ActivityFeedRpcService, SecuredRpcService {

    @Resource
    private WebServiceContext context;

    @Autowired
    private RpcAuthHelper authHelper;

    private ActivityFeed activityFeed;

    public ActivityFeedRpcServiceImpl() {
        activityFeed = (ActivityFeed) SpringContext.createComponent(ActivityFeed.class);
    }

    public List<CrucibleActivityItem> getRecentActivity(String token, String projectKey, int numEntries) {
        return activityFeed.getRecentActivity(getPrincipal(token), projectKey, numEntries);
    }

    /**
     * A null token, or one that checkToken resolves to null, falls back to the anonymous
     * principal, so the feed then holds only reviews anonymous users may view.
     */
    private Principal getPrincipal(String token) {
        Object o = null;
        if (token != null)
            o = authHelper.checkToken(context, token);
        if (o == null)
            o = Principal.Anonymous.ANON;
        return (Principal) o;
    }

    public WebServiceContext getContext() {
        return context;
    }
}
