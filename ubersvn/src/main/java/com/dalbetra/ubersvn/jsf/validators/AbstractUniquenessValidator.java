package com.dalbetra.ubersvn.jsf.validators;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Base of the validators that check a new name against the names already in use; an empty
 * value is left to the component's required check.
 */
public abstract class AbstractUniquenessValidator implements Validator {

    @Override
    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if (value != null && !value.toString().trim().isEmpty()) {
            doValidation(value);
        }
    }

    /** Throws a ValidatorException carrying the message when the value may not be used. */
    protected abstract void doValidation(Object value);
}
