/*
 * Writes a Settings tree as nested JSON for ProjectSettings.loadSystemSettings, wrapped in one
 * outer object. Each node becomes a field named after the node. A node with children becomes an
 * object holding only its children whose pub is "Y", so non-public subtrees are left out entirely.
 * A leaf becomes a typed JSON value built from its default text.
 */
package oracle.dbtools.extension.project.core.settings;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SettingSerializer extends JsonSerializer<Settings> {

	@Override
    public void serialize(Settings entity, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        serializeEntity(gen, entity, "");
        gen.writeEndObject();
    }

    private void serializeEntity(JsonGenerator jsonGenerator, Settings entity, String currentKey) throws IOException {
    	jsonGenerator.writeFieldName(entity.getName());

        if (entity.getChildren() != null && !entity.getChildren().isEmpty()) {
        	jsonGenerator.writeStartObject();
            for (Settings child : entity.getChildren()) {
            	if(child.getPub() != null && child.getPub().equals("Y")) {
            		// Keys are built from names below the top node, because the first call passes
            		// "". So child "b" of "a" gets "a.b", with no "root." part.
            		String childKey = currentKey.isEmpty() ? child.getName() : currentKey + "." + child.getName();
                	serializeEntity(jsonGenerator, child, childKey);	
            	}
            }
            jsonGenerator.writeEndObject();
        } else {
        	// During loadSystemSettings the system map is still empty, so set is null and the
        	// entity's own default is written.
        	Settings set = ProjectSettings.getSystemConfigMap().get(currentKey.replace("root.", ""));
        	String userValue = (set != null) ? set.getDefaultVal() : null;
            String defValue = entity.getDefaultVal();
            // The system map's default is used only when present and different. Otherwise the
            // node's own default is used.
            String useValue = (userValue != null && !userValue.equals(defValue)) ? userValue : defValue;

        	switch(entity.getType()) {
			case OBJECT:
				jsonGenerator.writeString(useValue);
				break;
			case ARRAY:
				serializeArray(jsonGenerator, useValue);
				break;
			case BOOLEAN:
				// Any text other than a case-insensitive "true", including null, writes false.
				jsonGenerator.writeBoolean(Boolean.parseBoolean(useValue));
				break;
			case INTEGER:
				// A null or non-numeric default throws NumberFormatException, which propagates out
				// of serialize.
				jsonGenerator.writeNumber(Integer.parseInt(useValue));
				break;
			case STRING:
				jsonGenerator.writeString(useValue);
				break;
			default:
				jsonGenerator.writeString(useValue);
				break;
        	}
        }
    }
    
    /**
     * Brackets and double quotes are removed and the text is split on commas. Each trimmed item is
     * tried as an int, then as a double, then as a boolean, and otherwise written as a string. So
     * "[1, 2.5, true, x]" gives [1,2.5,true,"x"], and a quoted "1" becomes the number 1. Null or
     * blank text gives [].
     */
    private void serializeArray(JsonGenerator jsonGenerator, String arrayStr) throws IOException {
    	jsonGenerator.writeStartArray();
    	String items = arrayStr == null ? null : arrayStr.replaceAll("[\\[\\]]", "");
    	if(items != null && !items.trim().isEmpty()) {
	    	String[] values = items.replaceAll("\"", "").split(",");
	    	for(String value : values) {
	    		value = value.trim();
	    		try {
	    			jsonGenerator.writeNumber(Integer.parseInt(value));
	    		} catch (NumberFormatException e1) {
		    		try {
		    			jsonGenerator.writeNumber(Double.parseDouble(value));
		    		} catch (NumberFormatException e2) {
		    			if(!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
		    				jsonGenerator.writeString(value);	
		    			} else {
		    				jsonGenerator.writeBoolean(Boolean.parseBoolean(value));
		    			}
		    		}
		    	}
	    	}     		
    	}
    	jsonGenerator.writeEndArray();
    }      
}
