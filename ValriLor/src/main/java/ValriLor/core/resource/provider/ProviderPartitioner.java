/*
 * Splits document text into the listed content types using the given token scanner, exactly as
 * DefaultPartitioner does. computePartitioning only delegates to it. The provider is kept in a
 * package-visible field so code in this package can reach it from the partitioner.
 */
package ValriLor.core.resource.provider;

import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.DefaultPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;

/**
 * ProviderPartitioner class
 */
final class ProviderPartitioner extends DefaultPartitioner {

    /**
     * Allocates a new ProviderPartitioner
     */
    ProviderPartitioner (ASResourceProvider provider, IPartitionTokenScanner tokenScanner,
    		String[] legalContentTypes) {

        super(tokenScanner, legalContentTypes);
        this.provider = provider;
    }

    /**
     * @see org.eclipse.jface.text.rules.DefaultPartitioner#computePartitioning(int, int)
     */
    public ITypedRegion[] computePartitioning (int offset, int length) {
        return super.computePartitioning(offset, length);
    }

	/** provider
	 */
    final ASResourceProvider provider;
}
