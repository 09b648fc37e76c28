/*
 * Base for per-product change listeners that turn store document notifications into
 * InMemoryAuthCache updates. The create and edit paths first read the document's "generation"
 * metadata. Create also requires the "created" entry to equal that generation, while edit asks the
 * subclass whether the document was invalidated at that generation. Only then is the subclass
 * asked to build the update, which is stamped "created" or "edited". Delete needs no metadata and
 * yields a "deleted" update that carries only the document name and provider uuid. A missing or
 * unparseable generation makes the create or edit path return null, meaning no update.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.vcauthorization.impl.provider.InMemoryAuthCache.AuthInfo;
import com.vmware.vim.vcauthorization.impl.provider.InMemoryAuthCache.Update;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class AbstractChangeListener implements
                                     AuthQueryHandlerRegistry.ChangeListener {
    private static final Log _log =
            LogFactory.getLog(AbstractChangeListener.class);
    
    /**
     * Provider uuid copied into each delete update's AuthInfo; subclasses can read it too.
     */
    protected final String _proivderUuid;
    
    /**
     * Only stored here; nothing in this class reads it, so it is available to subclasses.
     */
    protected final String _product;

    AbstractChangeListener(String proivderUuid, String product) {
        this._proivderUuid = proivderUuid;
        this._product = product;
    }

    /**
     * Returns a "created" update for the document, or null if the document's
     * latest generation is not its create generation.
     */
    @Override
    public InMemoryAuthCache.Update getCreateUpdate(MinetraDocumentIf doc, String root) {
        //Check for generation number.
        MinetraMetadataMapIf metadata = doc.getMetadata();
        Long generation = getGeneration(doc, metadata);
        if (generation == null) {
            return null;
        }
        // check that the this store call was due to create
        String createGenStr = metadata.get("created");

        if (createGenStr == null) {
            return null;
        }
        long createGen;
        try {
            createGen = Long.parseLong(createGenStr);
        } catch (NumberFormatException ex) {
            _log.error("Invalid Create Generation for doc " + doc.getFullPath());
            return null;
        }
        // Only a store call at the generation that created the document counts as a create. With
        // generation "7" and created "7" an update is built. With created "5" and generation "7"
        // the document has moved past its create generation, so this logs and returns null.
        if (createGen != generation) {
            _log.error("Invalid create call from the store. Document was not created generation is " 
                       + createGen + " and document latest generation is " + generation);
            return null;
        }

        Update update = internalGetCreateUpdate(doc, root);
        if (update == null) {
            return null;
        }
        // The type is assigned after the subclass returns, overriding whatever the subclass set; a
        // null from the subclass is passed on as no update.
        update._type = "created";
        return update;
    }

    @Override
    public InMemoryAuthCache.Update getEditUpdate(MinetraDocumentIf doc, String root) {
        //Check for generation number.
        MinetraMetadataMapIf metadata = doc.getMetadata();
        Long generation = getGeneration(doc, metadata);
        if (generation == null) {
            return null;
        }

        // Edits that the subclass does not treat as invalidating at this generation produce no
        // update at all.
        if (!isInvalidated(doc, generation)) {
            return null;
        }

        //Now make up the update.
        Update update = internalGetEditedUpdate(doc, root);
        if (update == null) {
            return null;
        }
        update._type = "edited";
        return update;
    }

    @Override
    public InMemoryAuthCache.Update getDeleteUpdate(MinetraDocumentIf doc) {
        // No generation check here; only the id (the document name) and provider uuid are filled
        // in, and other AuthInfo fields keep their defaults.
        Update update = new InMemoryAuthCache.Update();
        update._type = "deleted";
        AuthInfo info = new AuthInfo();
        info._id = doc.getName();
        info._providerUuid = _proivderUuid;
        update._info = info;
        return update;
    }
    
    protected abstract Update internalGetCreateUpdate(MinetraDocumentIf doc, String root);

    protected abstract Update internalGetEditedUpdate(MinetraDocumentIf doc, String root);

    protected abstract boolean isInvalidated(MinetraDocumentIf doc,
                                             long currentDocGeneration);

    /**
     * Shared by the create and edit paths: parses the "generation" entry, logging at info level
     * and returning null when it is absent or not a long. For example "12" gives 12 and "abc"
     * gives null.
     */
    static Long getGeneration(MinetraDocumentIf doc,
                                      MinetraMetadataMapIf metadata) {
        String entry = metadata.get("generation");
        if (entry == null) {
            _log.info("InvalidDocuemnt: Document found with a empty generation. Doc= " + doc.getFullPath());
            return null;
        }
        Long gen;
        try {
            gen = Long.parseLong(entry);
        } catch (NumberFormatException ex) {
            _log.info("InvalidDocuemnt: Document found with a invalid generation number generation. Doc= " + doc.getFullPath() + " gen=" + entry);
            return null;
        }
        return gen;
    }

    /**
     * For subclasses: reads the metadata entry named by property as a generation number and
     * reports true only when it equals the current generation. With current 12, entry "12" gives
     * true and entry "10" gives false. A missing entry counts as unchanged, and so does an
     * unparseable one, which is also logged as fatal.
     */
    protected boolean isPropertyChanged(long currentDocGeneration,
                                        String property,
                                        MinetraMetadataMapIf metadata) {
        String propertyChangedGenStr = metadata.get(property);

        /* If property is null then it did not change!
         */
        if (propertyChangedGenStr == null) {
            return false;
        }
        
        long propertyChangeGen;
        try {
            propertyChangeGen = Long.parseLong(propertyChangedGenStr);
        } catch (NumberFormatException ex) {
           _log.fatal("Invalid " + property + " change generation number " + propertyChangedGenStr);
            return false;
        }
        return (propertyChangeGen == currentDocGeneration);
    }
}
