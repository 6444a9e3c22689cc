package ValriLor.core.resource.provider;

/**
 * IResourceProviderListener interface
 */
public interface IResourceProviderListener {

    /**
     * provider has changed
     */
    public void providerChanged (ResourceProviderEvent evt);
}
