package com.dalbetra.ubersvn.jsf.validators;

import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;

import javax.faces.application.FacesMessage;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.ValidatorException;

@FacesValidator("UserTeamUniquenessValidator")
public class UserTeamUniqueness extends AbstractUniquenessValidator {
    @Override
    protected void doValidation(Object value) {
        try {
            if (UserManager.userExists(value.toString()) || TeamService.teamExists(value.toString())) {   //are there any users or teams with that name
                FacesMessage message = new FacesMessage(Messages.getMessage("UserTeamUniqueness")); //If so show this error message.
                message.setSeverity(FacesMessage.SEVERITY_ERROR);
                throw new ValidatorException(message);
            } else if (value.toString().contains(";")||value.toString().contains(".")||value.toString().contains("&")||value.toString().contains("'")) { // does the name contain a reserved character?
                FacesMessage message = new FacesMessage(Messages.getMessage("NameContainsInvalidChar")); //If so show the invalid character message.
                message.setSeverity(FacesMessage.SEVERITY_ERROR);
                throw new ValidatorException(message);
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }
}
