/*
 * Sample endpoints carrying @Operate annotations, each able to end in success, in failure or by
 * throwing an exception.
 */
package com.bravaza.example;

import cn.hutool.core.util.StrUtil;

import com.bravaza.core.model.R;
import com.bravaza.logger.Operate;
import com.bravaza.logger.OperateType;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口，覆盖成功、失败与异常三种操作结果
 */
@RestController
@RequestMapping("/user")
public class UserController {

    /**
     * The update content and ref id are read from the bound User's name and id, so both come from
     * the form fields.
     */
    @PostMapping("/update")
    @Operate(value = "修改了用户#{user.name}", type = OperateType.update, refIdField = "#{user.id}")
    public R update(User user) {
        // A blank name returns the non-1000 code 2001, so the call counts as failed rather than
        // successful.
        if (StrUtil.isBlank(user.getName())) {
            return new R(2001, "用户名不能为空");
        }
        return new R(1000, "修改成功");
    }

    /**
     * The template refers to the raw id request parameter directly, not to a bound object.
     */
    @PostMapping("/delete")
    @Operate(value = "删除了用户#{id}", type = OperateType.delete, refIdField = "#{id}")
    public R delete(String id) {
        // 非数字编号抛出NumberFormatException，记录为异常
        Long.parseLong(id);
        // Reaching this line means the id parsed as a long; the parsed value is discarded.
        return new R(1000, "删除成功");
    }

    public static class User {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
