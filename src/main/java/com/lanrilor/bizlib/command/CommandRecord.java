/*
 * Holds one received command: its type, target, priority and the raw server reply, with JSON names
 * set for Gson. Equality looks only at type and response, which is what lets a stored list reject
 * a command already present.
 */
package com.lanrilor.bizlib.command;

import com.google.gson.annotations.SerializedName;

public class CommandRecord
{
    @SerializedName("command_type")
    public CommandType type;
    @SerializedName("command_priority")
    private CommandPriority priority = CommandPriority.LOW;
    @SerializedName("command_response")
    public String response;
    @SerializedName("command_target")
    public int target = 0;

    public CommandRecord(CommandType type, final int target, final String response)
    {
        super();
        this.type = type;
        this.response = response;
        this.target = target;
        // Called last so that an override already sees type, target and response set. As with any
        // call from a Java constructor, fields declared in the subclass are not yet initialized
        // when it runs.
        initialize();
    }

    public CommandPriority getPriority()
    {
    	return this.priority;
    }
    
    protected void initialize()
    {
    	// EMPTY, sub-class will override this
    }
    
    /**
     * Sets the priority for this command
     * @param priority the new priority
     */
    public void setPriority(CommandPriority priority)
    {
    	this.priority = priority;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Records of different runtime classes never compare equal, even when they share type and
        // response.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        CommandRecord that = (CommandRecord) o;

        if (type != that.type)
        {
            return false;
        }
        // Target and priority take no part in equality. Response must not be null here or in
        // hashCode.
        if (!this.response.equals(that.response))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = type.hashCode();
        result = 31 * result + response.hashCode();
        return result;
    }

}
