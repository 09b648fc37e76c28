/*
 * Reads and edits the name-to-file federation mappings held in a FederationSetDocument.
 * getFederationMap copies the base class's document into a new HashMap on every call, and
 * putMapping applies put-or-remove semantics to whichever document it is given, returning the file
 * previously stored under the name.
 */
package xDB.core;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FederationSetFile extends FederationSetBase
{

    /**
     * Constructor for FederationSetFile
     * 
     * @param filename the file name
     */
    public FederationSetFile( String filename )
    {
        super( filename );
    }

    /**
     * Get the federation mappings of the FederationSet
     * 
     * @return a map from federation name to federation file
     */
    @Override
    public Map<String, String> getFederationMap()
    {
        FederationSetDocument document = getDocument();
        FederationSetType fs = document.getFederationSet();
        FederationListType list = fs.getFederationList();
        // A document without a federation list yields an empty map; if a name repeats, the later
        // mapping wins because HashMap.put overwrites.
        Map<String, String> map = new HashMap<String, String>();
        if ( list != null )
        {
            for ( Mapping mapping : list.getFederationList() )
            {
                map.put( mapping.getName(), mapping.getFile() );
            }
        }
        return map;
    }

    @Override
    public String putMapping( FederationSetDocument document, String key, String value )
    {
        FederationSetType fs = document.getFederationSet();
        FederationListType list = fs.getFederationList();
        // The list is created even when value is null, so a removal on a document without a list
        // leaves an empty list behind.
        if ( list == null )
            list = fs.addNewFederationList();

        for ( Iterator<Mapping> iterator = list.getFederationList().iterator(); iterator.hasNext(); )
        {
            Mapping mapping = iterator.next();
            // Only the first mapping whose name equals key is touched: a null value removes it,
            // otherwise its file is replaced, and the old file is returned either way. With a
            // mapped to "f1", putMapping(doc, "a", null) removes the entry and returns "f1".
            if ( mapping.getName().equals( key ) )
            {
                String oldValue = mapping.getFile();
                if ( value == null )
                    iterator.remove();
                else
                    mapping.setFile( value );
                return oldValue;
            }
        }
        // With no matching name, a non-null value appends a new mapping; in both cases null is
        // returned.
        if ( value != null )
        {
            Mapping newmapping = list.addNewFederation();
            newmapping.setName( key );
            newmapping.setFile( value );
        }
        return null;
    }
}
