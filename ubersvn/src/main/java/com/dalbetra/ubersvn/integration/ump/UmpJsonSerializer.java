package com.dalbetra.ubersvn.integration.ump;

import com.dalbetra.ubersvn.integration.ump.exceptions.UmpParseException;
import com.dalbetra.ubersvn.ump.common.dto.UmpDTO;

import java.lang.reflect.Modifier;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The JSON form of the UMP data transfer objects. Each object carries its class name, without the
 * package {@code com.dalbetra.ubersvn.ump.common.dto}, in the member {@value #TYPE}, so that a reply
 * can be read without knowing beforehand what it holds. A byte array is a JSON array of numbers.
 */
public class UmpJsonSerializer {

    /** Name of the member that holds the object's class name. */
    public static final String TYPE = "dtoType";

    private static final String DTO_PACKAGE = UmpDTO.class.getPackage().getName();

    private static final Gson gson = new Gson();

    /**
     * @param dto a data transfer object
     * @return its JSON text, with its class name
     */
    public static String serialize(Object dto) {
        JsonObject json = gson.toJsonTree(dto).getAsJsonObject();
        json.addProperty(TYPE, dto.getClass().getSimpleName());
        return json.toString();
    }

    /**
     * @param text JSON text written by {@link #serialize(Object)} or by the UMP server
     * @return the data transfer object it holds
     * @throws UmpParseException if the text is not JSON or names no concrete UMP data transfer object
     */
    public static UmpDTO deserialize(String text) throws UmpParseException {
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            JsonElement type = json.remove(TYPE);
            if (type == null) {
                throw new UmpParseException("The UMP reply names no " + TYPE + ": " + text, null);
            }
            Class<?> dtoClass = Class.forName(DTO_PACKAGE + "." + type.getAsString());
            if (!UmpDTO.class.isAssignableFrom(dtoClass) || dtoClass.isInterface()
                    || Modifier.isAbstract(dtoClass.getModifiers())) {
                throw new UmpParseException("Not a UMP data transfer object: " + type.getAsString(), null);
            }
            return (UmpDTO) gson.fromJson(json, dtoClass);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | ClassNotFoundException e) {
            throw new UmpParseException("Unreadable UMP reply: " + e.getMessage(), e);
        }
    }
}
